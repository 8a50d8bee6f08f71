/*
 * Creates, lists, deletes and copies issue links through the REST resources "issueLink" and
 * "issueLinkType", using the client's shared request helper for every call. Entry points resolve
 * issue keys through the issue helper, build a JSON body, and send it through
 * linkIssue(JSONObject) or deleteLink(String). Listing collects one issue's links, subtasks and
 * parent, or those of each issue a JQL query returns, filters them by the direction options and a
 * pattern, then writes CSV rows or feeds each link to the run-from lines through the client's
 * replace map. Copying reuses the listing and the internal linkIssue, and tallies results in
 * CopyResult counters.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueLink;
import org.ellaria.jira.cli.objects.RemoteIssueLinkType;

public class LinkHelper extends Helper
{
    public LinkHelper(JiraClient client)
    {
        super(client);
    }

    /**
     * The comment, role and group come from client options, not parameters. The first issue
     * becomes the RemoteIssue argument and the second only contributes its key, so with no
     * existing link the first issue ends up on the inward side of the request.
     */
    public String linkIssue(String issue, String toIssue, String link)
        throws ClientException, RemoteRestException
    {
        String comment = client.getString("comment");
        String role    = client.getString("role");
        String group   = client.getString("group");

        return this.linkIssue(client.getIssueHelper().getIssueSimple(issue),
                              client.getIssueHelper().getIssueSimple(toIssue).getKey(), link,
                              comment, role, group, null);
    }

    /** For copy use */
    protected String linkIssue(RemoteIssue remoteIssue, String issue, String inLink,
                               String comment, String role, String group,
                               RemoteIssueLink issueLink)
        throws ClientException, RemoteRestException
    {
        String  linkName   = null;
        RemoteIssueLinkType linkType = null;

        try
        {
            // A failure to fetch or match the type list is swallowed on purpose, so the name is
            // then sent exactly as given; for example, "Blocks" is posted unchanged when no type
            // matches.
            linkType = RemoteIssueLinkType.findLink(inLink, this.getLinkTypeListInternal());
            linkName = linkType == null ? null : linkType.getName();
        }
        catch (RemoteRestException | ClientException e) {}
        if (linkName == null)
            linkName = inLink;

        JSONObject json = new JSONObject();
        String     roleIndicator = "role";
        String     groupIndicator = "group";

        JSONObject jsonType = new JSONObject();
        jsonType.put("name", linkName);
        json.put("type", jsonType);

        // With an existing link (the copy path), its direction picks which side the other issue
        // takes, and the message uses the matching inward or outward description instead of the
        // type name.
        if (issueLink != null)
        {
            // Keep the same type and direction as the original link
            if ("inward".equalsIgnoreCase(issueLink.getDirection()))
            {
                JSONObject jsonIssue = new JSONObject();
                jsonIssue.put("key", issue.toUpperCase());
                json.put("inwardIssue", jsonIssue);

                JSONObject jsonToIssue = new JSONObject();
                jsonToIssue.put("key", remoteIssue.getKey());
                json.put("outwardIssue", jsonToIssue);

                if (linkType != null)
                    linkName = linkType.getInwardDescription();
            }
            else if ("outward".equalsIgnoreCase(issueLink.getDirection()))
            {
                JSONObject jsonIssue = new JSONObject();
                jsonIssue.put("key", remoteIssue.getKey());
                json.put("inwardIssue", jsonIssue);

                JSONObject jsonToIssue = new JSONObject();
                jsonToIssue.put("key", issue.toUpperCase());
                json.put("outwardIssue", jsonToIssue);

                if (linkType != null)
                    linkName = linkType.getOutwardDescription();
            }
        }
        else
        {
            // For a plain link request, remoteIssue is the inward issue and the given key,
            // upper-cased, is the outward issue.
            JSONObject jsonIssue = new JSONObject();
            jsonIssue.put("key", remoteIssue.getKey());
            json.put("inwardIssue", jsonIssue);

            JSONObject jsonToIssue = new JSONObject();
            jsonToIssue.put("key", issue.toUpperCase());
            json.put("outwardIssue", jsonToIssue);
        }

        JSONObject commentJson = new JSONObject();
        // A comment is attached only when it is not blank. Role and group share one visibility
        // object, so when both are given the group's type and value overwrite the role's, e.g.
        // role "Developers" plus group "staff" posts type "group" with value "staff".
        if (StringUtils.isNotBlank(comment))
        {
            commentJson.put("body", comment);

            JSONObject visibilityJson = new JSONObject();
            if (StringUtils.isNotBlank(role))
            {
                visibilityJson.put("type", roleIndicator);
                visibilityJson.put("value", role);
                commentJson.put("visibility", visibilityJson);
            }
            if (StringUtils.isNotBlank(group))
            {
                visibilityJson.put("type", groupIndicator);
                visibilityJson.put("value", group);
                commentJson.put("visibility", visibilityJson);
            }
            json.put("comment", commentJson);
        }
        // The server response is not used here; the message is built from the keys and the chosen
        // link name.
        this.linkIssue(json);

        return "Issues " + remoteIssue.getKey() + " and " + issue.toUpperCase()
               + " linked with type '" + linkName + "'.";
    }

    public JSONObject linkIssue(JSONObject json)
        throws ClientException, RemoteRestException
    {
        // The request helper is shared through the client, so the request type and post data must
        // be set here before the request is made.
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);

        helper.makeStandardRequest("issueLink");

        json = client.getJsonWithVerboseLogging(helper.getResponseData());

        return json;
    }

    public String deleteLink(String issue, String toIssue, String link)
        throws ClientException, RemoteRestException
    {
        // The source issue is fetched with only key and issuelinks so that findLink can search its
        // existing links for one to the target key with the given name.
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueRest(issue, client.getCacheHelper().getAllFieldsMeta(), "key,issuelinks");
        RemoteIssue remoteToIssue = client.getIssueHelper().getIssueSimple(toIssue);

        RemoteIssueLink remoteIssueLink = remoteIssue.findLink(remoteToIssue.getKey(), link);
        // Nothing is sent to the server when no matching link is found.
        if (remoteIssueLink == null)
            throw new ClientException("Link '" + link + "' could not be found.");

        try
        {
            this.deleteLink(remoteIssueLink.getIdString());
        }
        catch (RemoteResourceNotFoundException rnfe)
        {
            // A not-found response at this point is reported as a ClientException that mentions
            // permissions instead of propagating as a remote error.
            throw new ClientException("Cannot find link matching these parameters. " +
                                      "You may not have permission to the link or to delete this link.");
        }
        return "Link '" + remoteIssueLink.getName() + "' deleted between " +
               remoteIssue.getKey() + " and " + remoteToIssue.getKey();
    }

    /**
     * Sends DELETE to issueLink/<id>, with no body, through the shared request helper.
     */
    public void deleteLink(String id)
        throws ClientException, RemoteRestException
    {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);

        helper.makeStandardRequest("issueLink/" + id);
    }

    public String getLinkTypeList()
        throws ClientException, RemoteRestException
    {
        // The list arrives already sorted, so the CSV rows follow the natural order of
        // RemoteIssueLinkType.
        List<RemoteIssueLinkType> list = getLinkTypeListInternal();

        StringBuilder output = new StringBuilder();
        
        output.append(RemoteIssueLinkType.getCsvHeader());
        output.append("\n");
        for (RemoteIssueLinkType r : list)
        {
            r.appendCsv(output);
            output.append("\n");
        }
        
        String message = list.size() + " issue link types";
        // The flag passed to standardFinishNew is true only when at least one type was returned.
        return client.standardFinishNew(message, list.size() > 0, output);
    }

    public List<RemoteIssueLinkType> getLinkTypeListInternal()
        throws ClientException, RemoteRestException
    {
        List<RemoteIssueLinkType> list = new ArrayList<>();
        JSONObject json;
        DefaultRequestHelper helper = client.getRequestHelper();

        try
        {
            // A not-found response from the type resource is turned into a permission error.
            helper.makeStandardRequest("issueLinkType");
        }
        catch (RemoteResourceNotFoundException rnfe)
        {
            throw new ClientException("User does not have permission to get link types.");
        }
        json = client.getJsonWithVerboseLogging(helper.getResponseData());

        // The array is read back as a string and parsed again; when that yields null, an empty
        // list is returned, and entries that are not JSON objects are skipped.
        JSONArray types = JsonUtils.getJsonArray(JsonUtils.getString(json, "issueLinkTypes"));

        if (types != null)
        {
            for (Object type : types)
            {
                if (type instanceof JSONObject)
                    list.add(new RemoteIssueLinkType((JSONObject)type));
            }
        }
        Collections.sort(list);

        return list;
    }

    ////////////////////////////////////////////////////////////////////////////

    public String getLinkList(String issueOrJql, boolean isIssue, int limit, Pattern pattern)
        throws ClientException, RemoteRestException
    {
        List<RemoteIssueLink> list;
        String                message = "";

        // An issue key is upper-cased and named in the message; otherwise the text is treated as
        // JQL and the message gets no suffix.
        if (isIssue)
        {
            String issue = issueOrJql.toUpperCase();
            message += " for issue: " + issue;

            list = getLinkList(issue, true, true, limit, pattern);
        }
        else
        {
            String jql = issueOrJql;
            list = this.getIssueLinkListFromJql(jql, limit, pattern);
        }
        
        StringBuilder output = new StringBuilder();

        // The header is skipped when appending to an existing file so it is not written twice.
        if (!client.isExistingFileWithAppend())
        {
            RemoteIssueLink.appendCsvHeader(output);
            output.append("\n");
        }
        
        for (RemoteIssueLink l : list)
        {
            l.appendCsv(output);
            output.append("\n");
        }

        return client.standardFinishNew(list.size() + " links" + message, list.size() > 0, output);
    }

    /**
     * Gathers links issue by issue, giving each call only the remaining room: with limit 10 and 4
     * links from the first issue, the second may add at most 6. The loop stops once the limit is
     * reached.
     */
    protected List<RemoteIssueLink> getIssueLinkListFromJql(String jql, int limit, Pattern pattern)
        throws ClientException, RemoteRestException
    {
        List<RemoteIssueLink> list = new ArrayList<>();

        List<JSONObject> issueList = client.getIssueHelper().getIssueListJson(jql, "key");
        for (JSONObject json : issueList)
        {
            String issue = JsonUtils.getString(json, "key");

            list.addAll(getLinkList(issue, true, true, limit - list.size(), pattern));
            if (list.size() >= limit)
                break;
        }
        return list;
    }

    protected List<RemoteIssueLink> getLinkList(String issue, boolean includeSubtasks,
                                   boolean includeParent, int limit, Pattern pattern)
        throws ClientException, RemoteRestException
    {
        // The outward option takes precedence: when both options are given, only outward links are
        // kept.
        boolean outwardOnly = client.hasOption("outward");
        boolean inwardOnly  = ! outwardOnly && client.hasOption("inward");

        List<String>  itemList = new ArrayList<>();
        itemList.add("issuelinks");

        // Subtasks and parent are requested only when asked for; issuelinks is always processed
        // first, then subtasks, so the limit cuts off subtasks before links.
        String fieldString = "key,issuelinks";

        if (includeSubtasks)
        {
            fieldString += ",subtasks";
            itemList.add("subtasks");
        }
        if (includeParent)   fieldString += ",parent";

        JSONObject issueJson = client.getIssueHelper().getJsonIssue(issue, fieldString, false, false, false, true);

        List<RemoteIssueLink> list = new ArrayList<>();

        JSONObject fields = JsonUtils.getJson(issueJson, "fields");
        for (String item : itemList)
        {
            JSONArray jsonArray = JsonUtils.getJsonArray(fields, item);

            // The limit is checked before each array and after each added link, so the list never
            // grows past it.
            if (jsonArray != null && list.size() < limit)
            {
                for (Object object : jsonArray)
                {
                    if (object instanceof JSONObject)
                    {
                        JSONObject json = (JSONObject)object;

                        RemoteIssueLink link;
                        if (item.equals("issuelinks"))
                        {
                            // Real issue links are parsed from the server JSON with the
                            // upper-cased source key.
                            link = new RemoteIssueLink(issue.toUpperCase(), json);
                        }
                        else
                        {
                            // Each subtask becomes a synthetic link with direction "outward" from
                            // this issue.
                            link = getParentSubtaskLinkType(issue, json, true);
                        }
                        if (includeLink(link, outwardOnly, inwardOnly, pattern))
                        {
                            list.add(link);
                            if (list.size() >= limit)
                                break;
                        }
                    }
                }
            }
        }

        // Parent is not in the list above, process if need be
        if (list.size() < limit && includeParent)
        {
            JSONObject parentJson = JsonUtils.getJson(fields, "parent");
            if (parentJson != null)
            {
                // The parent becomes a synthetic link with direction "inward"; it is added without
                // a second limit check, since the check above already left room for it.
                RemoteIssueLink link = getParentSubtaskLinkType(issue, parentJson, false);
                if (includeLink(link, outwardOnly, inwardOnly, pattern))
                    list.add(link);
            }
        }
        return list;
    }

    /**
     * A link passes only if it fits the direction filter and, when a pattern is given, the pattern
     * matches the whole type name, description or non-null name; for example, "Block.*" matches
     * the type "Blocks" but "Block" does not.
     */
    protected boolean includeLink(RemoteIssueLink link,
                                  boolean outwardOnly, boolean inwardOnly,
                                  Pattern pattern)
    {
        boolean include = (! outwardOnly  || link.getDirection().equals("outward")) &&
                          (! inwardOnly   || link.getDirection().equals("inward"));

        return (include && (pattern == null ||
                            (pattern.matcher(link.getTypeName()).matches() ||
                             pattern.matcher(link.getDescription()).matches() ||
                             (link.getName() != null && pattern.matcher(link.getName()).matches()))));
    }

    /**
     * Builds a synthetic link for a subtask or parent relation: the related issue's key and id
     * become the target and link id, with fixed Parent/Sub-Task descriptions and the type name
     * "Sub-Task".
     */
    protected RemoteIssueLink getParentSubtaskLinkType(String issue, JSONObject json, boolean subtask)
    {
        RemoteIssueLink link;

        link = new RemoteIssueLink(issue.toUpperCase());

        link = new RemoteIssueLink(issue.toUpperCase());
        link.setToIssue(JsonUtils.getString(json, "key"));
        link.setId(JsonUtils.getLong(json, "id"));
        link.setDirection(subtask ? "outward" : "inward");
        link.setTypeId((long) 10000);
        link.setInwardDescription("Parent");
        link.setOutwardDescription("Sub-Task");
        link.setTypeName("Sub-Task");

        return link;
    }

    /**
     * Selects links exactly as getLinkList does, then runs every run-from line once per link, with
     * fromIssue, toIssue, linkType, linkTypeId, linkDescription and linkId set in the replace map.
     */
    public String runFromLinkList(String issueOrJql, boolean isIssue, int limit, Pattern pattern)
        throws ClientException, RemoteRestException
    {
        TrackingCounts tracking = new TrackingCounts();

        List<RemoteIssueLink> list;
        if (isIssue)
        {
            String issue = issueOrJql.toUpperCase();
            list = this.getLinkList(issue, true, true, limit, pattern);
        }
        else
        {
            String jql = issueOrJql;
            list = this.getIssueLinkListFromJql(jql, limit, pattern);
        }

        List<String>    lineList = client.getRunFromLineList();
        boolean         quiet = client.getJsapResult().userSpecified("quiet");
        boolean         simulate = client.getJsapResult().userSpecified("simulate");
        boolean         continueOnError = client.getJsapResult().userSpecified("continue");

        for (RemoteIssueLink l : list)
        {
            // The failure check happens once per link: after any line fails, later links are
            // skipped unless continue was given, but the remaining lines for the current link
            // still run.
            if (tracking.noBad() || continueOnError)
            {
                client.getReplaceMap().put("fromIssue", l.getIssue());
                client.getReplaceMap().put("toIssue", l.getToIssue());
                client.getReplaceMap().put("linkType", l.getTypeName());
                client.getReplaceMap().put("linkTypeId", l.getTypeIdString());
                client.getReplaceMap().put("linkDescription", l.getDescription());
                client.getReplaceMap().put("linkId", l.getIdString());

                for (String line : lineList)
                {
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet))
                    {
                        line = client.updateLineWithCommon(line);
                        // Replacement is applied again after updateLineWithCommon, so the line
                        // that runs also has its common text replaced.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                            tracking.addGood();
                        else
                            tracking.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    ////////////////////////////////////////////////////////////////////////////

    public String copyLinks(CopyResult copyResult, RemoteIssue remoteIssue, RemoteIssue remoteNewIssue, boolean blankMessageOnZero, boolean throwException)
        throws ClientException, RemoteRestException
    {
        // Only real issue links are read: no subtasks or parent, no limit and no pattern. The
        // inward and outward options are still read inside getLinkList, so they also filter what
        // is copied.
        List<RemoteIssueLink> list = getLinkList(remoteIssue.getKey(), false,
                                                 false, Integer.MAX_VALUE, null);

        // localResult counts this issue alone, while copyResult accumulates across the whole copy.
        CopyResult     localResult = new CopyResult(remoteNewIssue);
        
        for (RemoteIssueLink link : list)
        {
            try
            {
                // Each link is recreated on the new issue with the original type name and
                // direction, and without a comment.
                String message = linkIssue(remoteNewIssue, link.getToIssue(),
                                   link.getTypeName(), null, null, null, link);

                localResult.incrementSuccessCount(CopyResult.KEY.LINKS);
                copyResult.incrementSuccessCount(CopyResult.KEY.LINKS);
                if (!client.getJsapResult().userSpecified("quiet"))
                    client.getOut().println(message);
            }
            catch (ClientException ce)
            {
                client.getOut().println("Link '" + link.getTypeName() + "' not copied. " +
                                        "Error: " + ce.getMessage());
                localResult.incrementFailedCount(CopyResult.KEY.LINKS);
                copyResult.incrementFailedCount(CopyResult.KEY.LINKS);
            }
        }
        String message = localResult.getSuccessMessage(CopyResult.KEY.LINKS, blankMessageOnZero);
        // The exception, if requested, is thrown only after every link has been tried, and it
        // carries both the success and failure text.
        if (localResult.hasFailed(CopyResult.KEY.LINKS))
        {
            message += localResult.getFailedMessage(CopyResult.KEY.LINKS);
            if (throwException)
                throw new ClientException(message);
        }
        return message;
    }
}

/*
 * Manages remote links on Jira issues through REST calls: adding a link to a URL or to another
 * issue, removing one, listing them as CSV and running action lines once per link. Listing is
 * layered: the four-argument getRemoteLinkList fetches and filters by name, global id and link,
 * the six-argument one adds Confluence page information and can filter on it, and the
 * String-returning one formats CSV. Every request goes through the client's shared request helper,
 * which each method configures before its call. While action lines run, "remoteLink" and
 * "remoteLinkId" are kept in the client's replace map.
 */
package org.ellaria.jira.cli.helpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.RemoteApplicationLink;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteLink;

public class RemoteLinkHelper extends Helper {
  public RemoteLinkHelper(final JiraClient client) {
    super(client);
  }

  /**
   * Builds the URL, application link and global id, then posts through the six-argument overload.
   * A non-blank toIssue takes the issue branch, and the url argument is replaced by that issue's
   * view URL. Otherwise the url is parsed and a matching Confluence application link may be
   * attached. A reverse link is attempted only when reverseLink is non-null. Returns the forward
   * link's message.
   */
  public String addRemoteLink(
      final String issue,
      final String name,
      final String linkDescription,
      String url,
      final String toIssue,
      final String reverseLink,
      final String targetServer,
      RemoteApplicationLink applicationLink)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
    JiraClient toClient = null;
    RemoteApplicationLink reverseApplicationLink = null;
    String globalId = null;

    client.verifyRequired("url", "toIssue");

    if (StringUtils.isNotBlank(toIssue)) {
      // A null targetServer selects the source client, an empty one is rejected, and any other
      // value selects the target client.
      if (targetServer != null && targetServer.equals("")) {
        throw new CliClient.ParameterClientException("targetServer is required when toIssue is provided.");
      }
      toClient = targetServer == null ? (JiraClient) client.getSourceClient() : client.getTargetClient();
      RemoteIssue targetIssue = toClient.getIssueHelper().getIssueSimple(toIssue);
      if (client.getVerbose()) {
        client.getOut().println("Remote issue found: " + targetIssue.getKey() + ", id: " + targetIssue.getId());
      }
      url = targetIssue.getViewUrl(toClient.getServer());
      // Only with a target server is an application link looked up on the far side that points
      // back at this client's server; it is what allows a reverse link later.
      if (targetServer != null) {
        toClient.doWebSudoLogin();
        final List<RemoteApplicationLink> applicationList =
            toClient
                .getApplicationLinksRequestHelper()
                .getApplicationLinkListInternal("jira", Integer.MAX_VALUE, null);
        reverseApplicationLink = RemoteApplicationLink.findByUrl(client.getServer(), applicationList);
      }
      // A caller-supplied application link wins over the target client's own one.
      if (applicationLink == null) {
        applicationLink = toClient.getApplicationLink();
      }
      // With application id A and target issue id 10001, the global id becomes
      // "appId=A&issueId=10001"; with no application link it stays null.
      globalId = getGlobalId(applicationLink, targetIssue);
    } else {
      // A malformed URL leaves urlObject null, so the link is added as a plain URL with no
      // application or global id.
      URL urlObject = null;
      try {
        urlObject = new URL(url);
      } catch (final MalformedURLException e) {
      }

      if (urlObject != null) {
        final int port = urlObject.getPort();
        final String matchUrl =
            urlObject.getProtocol() + "://" + urlObject.getHost() + (port > 0 ? ":" + port : "");
        if (client.getVerbose()) {
          client.getOut().println("Lookup Confluence application link with url: " + matchUrl);
        }
        List<RemoteApplicationLink> list = null;
        try {
          client.doWebSudoLogin();
          list =
              client
                  .getApplicationLinksRequestHelper()
                  .getApplicationLinkListInternal("confluence", 1, Pattern.compile(matchUrl + ".*"));
        } catch (final CliClient.RemoteRestException | CliClient.ClientException exception) {
          // Missing admin or WebSudo rights are tolerated, and the link falls back to a plain URL;
          // any other failure propagates.
          if (exception.getMessage().contains("WebSudo")
              || exception.getMessage().contains("Only an admin")
              || exception.getMessage().contains("not authorized")
              || exception.getMessage().equals("User does not have admin authority required for this action.")) {
            if (client.getVerbose()) {
              client
                  .getOut()
                  .println(
                      "User does not have admin authority to lookup application links. A simple url link is all that is possible.");
            }
          } else {
            throw exception;
          }
        }

        // The application link is used only when the lookup gives exactly one match.
        if (list != null && list.size() == 1) {
          applicationLink = list.get(0);
          if (client.getVerbose()) {
            client
                .getOut()
                .println(
                    "application link: "
                        + applicationLink.getName()
                        + ", id: "
                        + applicationLink.getId()
                        + ", url: "
                        + applicationLink.getUrl());
          }
          String pageIdString = "";
          // Only when a pageId query parameter is present is a global id built (for pageId=42,
          // "appId=A&pageId=42") and an edit, attachments or info action rewritten to
          // viewpage.action.
          Pattern p = Pattern.compile("[?&](pageId=\\d+)");
          Matcher m = p.matcher(url);
          if (m.find()) {
            pageIdString = "&" + m.group(1);
            globalId = getGlobalId(applicationLink, pageIdString);
            url = url.replaceFirst("(editpage|viewpageattachments|viewinfo).action", "viewpage.action");
          }
        }
      }
    }

    final RemoteLink remoteLink =
        addRemoteLink(remoteIssue.getKey(), name, linkDescription, url, applicationLink, globalId);
    String message =
        "Remote link added with id "
            + remoteLink.getId()
            + (applicationLink == null ? "" : " to " + applicationLink.getName())
            + ".";

    // The forward link already exists at this point, so the exception message carries its success
    // text. A reverse application link is set only when toIssue and a non-null targetServer were
    // given.
    if (reverseLink != null) {
      if (reverseApplicationLink == null || !reverseApplicationLink.getType().equals("jira")) {
        throw new CliClient.ClientException(
            message + " However, a reverse link was not possible as an application link was not found.");
      } else {
        try {
          // The issues swap roles on the target client. Passing null for reverseLink stops further
          // recursion, and passing the reverse application link means no lookup is done on that
          // side.
          final String reverseMessage =
              toClient
                  .getRemoteLinkHelper()
                  .addRemoteLink(
                      toIssue,
                      name,
                      reverseLink,
                      remoteIssue.getViewUrl(client.getServer()),
                      remoteIssue.getKey(),
                      null,
                      null,
                      reverseApplicationLink);
          client.getOut().println(reverseMessage + " This is the reverse link from " + targetServer + ".");
        } catch (final CliClient.RemoteRestException | CliClient.ClientException exception) {
          // The forward result is printed before rethrowing, so a failed reverse link does not
          // hide the link that was created.
          client.getOut().println(message);
          throw exception;
        }
      }
    }

    return message;
  }

  protected String getGlobalId(final RemoteApplicationLink applicationLink, final RemoteIssue remoteIssue) {
    return getGlobalId(applicationLink, "&issueId=" + remoteIssue.getId());
  }

  /**
   * A null application link yields a null global id, which the posting overload then leaves out of
   * the request.
   */
  protected String getGlobalId(final RemoteApplicationLink applicationLink, final String postfix) {
    return applicationLink == null ? null : "appId=" + applicationLink.getId() + postfix;
  }

  /**
   * An all-digit link is taken as the numeric id. Any other value is looked up by RemoteLink.find
   * among all of the issue's links, and a miss raises a ClientException. The message echoes the
   * text the caller gave.
   */
  public String removeRemoteLink(final String issue, final String link)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
    String linkId = link;
    if (!NumberUtils.isDigits(link)) {
      final RemoteLink remoteLink =
          RemoteLink.find(link, this.getRemoteLinkList(remoteIssue, null, Integer.MAX_VALUE, null));
      if (remoteLink == null) {
        throw new CliClient.ClientException(
            "'" + link + "' could not be found as a remote link for issue " + issue + ".");
      }
      linkId = remoteLink.getIdString();
    }
    this.removeRemoteLinkInternal(remoteIssue.getKey(), linkId);
    return "Remote link '" + link + "' removed.";
  }

  /**
   * The CSV header is written only when output is not appended to an existing file.
   * standardFinishNew is told whether any rows were found.
   */
  public String getRemoteLinkList(
      final String issue,
      final String link,
      final int outputFormat,
      final int limit,
      final Pattern pattern,
      final Pattern informationPattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
    final List<RemoteLink> list =
        getRemoteLinkList(remoteIssue, link, outputFormat, limit, pattern, informationPattern);
    final StringBuilder builder = new StringBuilder();
    if (!client.isExistingFileWithAppend()) {
      RemoteLink.appendCsvHeader(builder, outputFormat);
      builder.append("\n");
    }
    for (final RemoteLink entry : list) {
      entry.appendCsv(builder, outputFormat);
      builder.append("\n");
    }
    final String message = list.size() + " remote links for issue: " + remoteIssue.getKey();

    return client.standardFinishNew(message, list.size() > 0, builder);
  }

  public List<RemoteLink> getRemoteLinkList(
      final RemoteIssue remoteIssue,
      final String link,
      final int outputFormat,
      final int limit,
      final Pattern pattern,
      final Pattern informationPattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // Output format 999 requests page information. When an information pattern is given, every
    // link is fetched, so the limit applies after that filter rather than cutting rows before it.
    final boolean needInformation = outputFormat == 999;
    final boolean needInformationFiltering = informationPattern != null;
    List<RemoteLink> list =
        getRemoteLinkList(remoteIssue, link, needInformationFiltering ? Integer.MAX_VALUE : limit, pattern);

    if (needInformation || needInformationFiltering) {
      for (final RemoteLink entry : list) {
        // Only Confluence-type links get information. The regex splits the URL into the base
        // before "/pages/viewpage.action" and the numeric pageId.
        if ("com.atlassian.confluence".equals(entry.getApplicationType())) {
          Long pageId = null;
          final String regex = "(http(?:s){0,1}.+)/pages/viewpage.action\\?pageId=(\\d+)";
          final Pattern pa = Pattern.compile(regex);
          final Matcher ma = pa.matcher(entry.getUrl());
          if (client.getDebug()) {
            client.getOut().println("Confluence page url: " + entry.getUrl());
          }
          if (ma.find()) {
            String server = ma.group(1);
            String targetUser = client.getTargetUserParameter();
            String targetPassword = client.getTargetPasswordParameter();
            // A blank target user becomes "anonymous", and a blank password becomes null, which
            // governs the lookup check below.
            if (StringUtils.isBlank(targetUser)) {
              targetUser = "anonymous";
            }
            if (StringUtils.isBlank(targetPassword)) {
              targetPassword = null;
            }
            pageId = CliUtils.getLong(ma.group(2), 0L);
            final DefaultRemoteClient confluenceClient =
                client.getConfluenceClient(server, targetUser, targetPassword);
            boolean okToGetPageInfo = true;
            if (confluenceClient.isCloud() && "anonymous".equals(targetUser)) {
              okToGetPageInfo = false;
            }
            // without a password, only cloud pages on this same server are looked up
            if (targetPassword == null) {
              // This assignment replaces the result of the anonymous-cloud check above, so without
              // a password only the cloud flag and the URL prefix decide.
              okToGetPageInfo = confluenceClient.isCloud() && entry.getUrl().startsWith(client.getServer());
            }
            if (okToGetPageInfo) {
              // A failed lookup only leaves this entry without information; the loop goes on with
              // the next link.
              try {
                entry.setInformation(confluenceClient.getCrossClientHelper().getConfluenceContentInformation(pageId));
              } catch (CliClient.RemoteRestException | CliClient.ClientException exception) {
                if (client.getVerbose()) {
                  client
                      .getOut()
                      .println(
                          "Unable to retrieve information for content with id "
                              + pageId
                              + ". Exception ignored: "
                              + exception.getMessage());
                }
              }
            }
          }
        }
      }
      if (needInformationFiltering) {
        final Iterator<RemoteLink> iterator = list.listIterator();
        while (iterator.hasNext()) {
          RemoteLink entry = iterator.next();
          // The information string must match the whole pattern, not just a part of it.
          if (!informationPattern.matcher(entry.getInformationAsString()).matches()) {
            iterator.remove();
          }
        }
        // A limit of zero or less means no cap; otherwise the filtered list is cut to at most
        // limit entries.
        if (list.size() >= limit && limit > 0) {
          list = list.subList(0, limit);
        }
      }
    }

    return list;
  }

  /**
   * Runs the configured lines once per listed link, with the link's name and id available for
   * substitution. Information is fetched (format 999) only when an information pattern is given.
   * After the first failure, later links are skipped unless "continue" was given. The lines of the
   * current link still run.
   */
  public String runFromRemoteLinkList(
      final String issue, final String link, final int limit, final Pattern pattern, final Pattern informationPattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final TrackingCounts tracking = new TrackingCounts();
    final List<String> lineList = client.getRunFromLineList();
    final boolean quiet = client.getJsapResult().userSpecified("quiet");
    final boolean simulate = client.getJsapResult().userSpecified("simulate");
    final boolean continueOnError = client.getJsapResult().userSpecified("continue");
    final RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);

    final List<RemoteLink> list =
        getRemoteLinkList(remoteIssue, link, informationPattern == null ? 1 : 999, limit, pattern, informationPattern);
    for (final RemoteLink entry : list) {
      if (tracking.noBad() || continueOnError) {
        client.getReplaceMap().put("remoteLink", entry.getName());
        client.getReplaceMap().put("remoteLinkId", entry.getIdString());
        for (String line : lineList) {
          // Substitution runs before the action-line check and again after updateLineWithCommon,
          // so values added by that step are also replaced.
          line = client.findReplace(line);
          if (client.isActionLine(line, quiet)) {
            line = client.updateLineWithCommon(line);
            if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
              tracking.addGood();
            } else {
              tracking.addBad();
            }
          }
        }
      }
    }
    return client.getRunActionCompletionMessage(tracking, quiet);
  }

  /**
   * Posts a body of the form {"object":{"title","url"}}. "application" is added only for a
   * non-null application link, and "relationship" and "globalId" only when non-blank. Returns the
   * created link built from the response.
   */
  public RemoteLink addRemoteLink(
      final String issue,
      final String name,
      final String linkDescription,
      final String url,
      final RemoteApplicationLink applicationLink,
      final String globalId)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    final JSONObject json = new JSONObject();
    final JSONObject object = new JSONObject();
    object.put("title", name);
    object.put("url", url);
    json.put("object", object);

    if (applicationLink != null) {
      final JSONObject application = new JSONObject();
      application.put("name", applicationLink.getName());
      application.put("type", applicationLink.getQualifiedType());
      json.put("application", application);
    }
    if (StringUtils.isNotBlank(linkDescription)) {
      json.put("relationship", linkDescription);
    }
    if (StringUtils.isNotBlank(globalId)) {
      json.put("globalId", globalId);
    }
    final DefaultRequestHelper helper = client.getRequestHelper();
    // The request helper is shared, so its type and post data are set on each call before the
    // request is made.
    helper.setRequestType(DefaultRequestHelper.RequestType.POST);
    helper.setPostData(json);
    helper.makeStandardRequest(RemoteLink.getRequest(issue));
    return new RemoteLink(issue, helper.getResponseJson());
  }

  /**
   * A numeric id deletes "<request>/<id>". Any other value deletes on the collection with a
   * globalId query parameter. The parameter map is set on the helper in both cases, empty for a
   * numeric id.
   */
  protected void removeRemoteLinkInternal(final String issue, final String id)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final Map<String, String> parameters = new HashMap<>();
    if (!NumberUtils.isDigits(id)) {
      parameters.put("globalId", id);
    }
    final DefaultRequestHelper helper = client.getRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
    helper.setParameters(parameters);
    helper.makeStandardRequest(RemoteLink.getRequest(issue) + (NumberUtils.isDigits(id) ? "/" + id : ""));
  }

  /**
   * Fetches all of the issue's remote links and keeps those where the pattern, if given, fully
   * matches the name or the global id, and where the link value, if non-blank, is equal. The limit
   * counts kept entries only, and zero or less means all of them.
   */
  public List<RemoteLink> getRemoteLinkList(
      final RemoteIssue remoteIssue, final String link, final int limit, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    final DefaultRequestHelper helper = client.getRequestHelper();
    helper.makeStandardRequest(RemoteLink.getRequest(remoteIssue.getKey()));
    final List<RemoteLink> list = new ArrayList<>();
    final List<JSONObject> links = JsonUtils.getJsonArray(helper.getResponseData());
    for (final JSONObject json : links) {
      final RemoteLink entry = new RemoteLink(remoteIssue.getKey(), json);
      if (((pattern == null
          || (pattern.matcher(entry.getName()).matches() || pattern.matcher(entry.getGlobalId()).matches()))
          && (StringUtils.isBlank(link) || entry.getLink().equals(link)))) {
        list.add(entry);
      }
      if (limit > 0 && list.size() >= limit) {
        break;
      }
    }
    return list;
  }
}

/*
 * Runs remote link actions for an issue: adding a link to a URL or to an issue on another JIRA,
 * with an optional reverse link back, removing a link by id or name, listing links as CSV, and
 * running action lines once for each link. It resolves issues, application links and global ids,
 * then hands the REST calls to the client's remote helper. A Confluence URL gets an application
 * link and a pageId-based global id only when exactly one Confluence application link matches the
 * URL's base. Listing can fetch Confluence details per link and filter on them before the limit is
 * applied.
 */
package org.ellaria.jira.cli.helpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.objects.RemoteApplicationLink;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteLink;

public class RemoteLinkHelper extends JiraHelper
{
    public RemoteLinkHelper(final JiraClient client) {
        super(client);
    }

    /**
     * Works in three phases: it resolves the target, adds the link on the source issue, and then
     * optionally adds the reverse link on the target issue. The returned message describes the
     * forward link.
     */
    public String addRemoteLink(final String issue, final String name, final String linkDescription,
            String url, final String toIssue, final String reverseLink, final String targetServer,
            RemoteApplicationLink applicationLink) throws ClientException, RemoteRestException {
        final RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        JiraClient toClient = null;
        RemoteApplicationLink reverseApplicationLink = null;
        String globalId = null;

    // perform source side of transfer actions

        client.verifyRequired("url", "toIssue");

        if (StringUtils.isNotBlank(toIssue)) {
            // A null targetServer means the linked issue is looked up through the source client.
            // An empty targetServer is rejected. Any other value uses the target client.
            if ((targetServer != null) && targetServer.equals("")) {
                throw new ParameterClientException("targetServer is required when toIssue is provided.");
            } else {
                toClient = (targetServer == null ? (JiraClient)client.getSourceClient() : client.getTargetClient());
            }
            RemoteIssue targetIssue = toClient.getIssueHelper().getIssueSimple(toIssue);
            if (client.getVerbose()) {
                client.getOut().println("Remote issue found: " + targetIssue.getKey() + ", " + "id: " + targetIssue.getId());
            }
            // When toIssue is given, the url argument is replaced by the target issue's view URL.
            url = targetIssue.getViewUrl(toClient.getServer());
            // The reverse application link is looked up only for a separate target server. It is
            // found by matching this client's server among the target's JIRA application links.
            if (targetServer != null) {
                reverseApplicationLink = RemoteApplicationLink.find(client.getServer(),toClient.getApplicationLinksRemoteHelper().getRemoteApplicationLinkList("jira", Integer.MAX_VALUE, null));
            }
            if (applicationLink == null) {
                applicationLink = toClient.getApplicationLink();
            }
            // For example, application link id "abc" and issue id 10100 give
            // "appId=abc&issueId=10100".
            globalId = getGlobalId(applicationLink, targetIssue);
        } else {
            URL urlObject = null;
            try {
                urlObject = new URL(url);
            } catch (MalformedURLException ignore) {
                ;
            }
            if (urlObject != null) {
                int port = urlObject.getPort();
                // Keeps only the protocol, host and explicit port. getPort returns -1 when no port
                // is written, and in that case the port is left out.
                String matchUrl = urlObject.getProtocol() + "://" + urlObject.getHost() + (port > 0 ? ":" + port : "");
                if (client.getVerbose()) {
                   client.getOut().println("Lookup Confluence application link with url: " + matchUrl);
                }
                List<RemoteApplicationLink> list = null;
                try {
                    list = client.getApplicationLinksRemoteHelper().getRemoteApplicationLinkList("confluence", 1, Pattern.compile(matchUrl + ".*"));
                } catch (RemoteRestException | ClientException e) {
                     // Errors about missing admin authority downgrade the request to a plain URL
                     // link. Any other error is rethrown.
                     if (e.getMessage().contains("WebSudo") || e.getMessage().contains("Only an admin") || e.getMessage().contains("not authorized") ||
                             e.getMessage().equals("User does not have admin authority required for this action.")) {
                         if (client.getVerbose()) {
                            client.getOut().println("User does not have admin authority to lookup application links. A simple url link is all that is possible.");
                         }
                     } else {
                         throw e;
                     }
                }
                // Requires exactly one match. The lookup is also limited to one result.
                if (list != null && list.size() == 1) {
                    applicationLink = list.get(0);
                    if (client.getVerbose()) {
                        client.getOut().println("application link: " + applicationLink.getName() + ", id: " + applicationLink.getId() + ", url: " + applicationLink.getUrl());
                    }
                    String pageIdString = "";
                    // For example, "?pageId=123" becomes "&pageId=123", and the global id becomes
                    // "appId=<id>&pageId=123". Edit, attachment and info page URLs are rewritten
                    // to viewpage.action. No global id is set when the URL has no pageId.
                    Matcher matcher = Pattern.compile("[?&](pageId=\\d+)").matcher(url);
                    if (matcher.find()) {
                        pageIdString = "&" + matcher.group(1);
                        globalId = getGlobalId(applicationLink, pageIdString);
                        url = url.replaceFirst("(editpage|viewpageattachments|viewinfo).action", "viewpage.action");
                    }
                }
            }
        }

    // perform action - add remote link to source

        RemoteLink remoteLink = client.getRemoteHelper().addRemoteLink(remoteIssue.getKey(), name, linkDescription, url, applicationLink, globalId);
        String message = "Remote link added with id " + remoteLink.getId() + (applicationLink == null ? "" : " to " + applicationLink.getName()) + ".";

    // perform target side of transfer actions

        if (reverseLink != null) {
            // By this point the forward link already exists, so the message reports it before
            // explaining why no reverse link was added.
            if ((reverseApplicationLink == null) || (! reverseApplicationLink.getType().equals("jira"))) {
                throw new ClientException(message + " However, a reverse link was not possible as an application link was not found.");
            }

            try {
                // Calls this method again on the target side, with the source issue's view URL and
                // key. A null reverseLink stops any further reversal, and a null targetServer
                // makes that call use its own source client.
                String reverseMessage = toClient.getRemoteLinkHelper().addRemoteLink(toIssue, name, reverseLink, remoteIssue.getViewUrl(client.getServer()), remoteIssue.getKey(), null, null, reverseApplicationLink);
                client.getOut().println(reverseMessage + " This is the reverse link from " + targetServer + ".");
            } catch (RemoteRestException | ClientException e) {
                // Prints the forward-link message before rethrowing, so the link that was already
                // created is still reported.
                client.getOut().println(message);
                throw e;
            }
        }
        return message;
    }

    protected String getGlobalId(RemoteApplicationLink applicationLink, RemoteIssue targetIssue) {
        return getGlobalId(applicationLink, "&issueId=" + targetIssue.getId());
    }

    protected String getGlobalId(RemoteApplicationLink applicationLink, String pageIdString) {
        // Returns null when there is no application link, so the link is created without a global
        // id.
        return applicationLink == null ? null : "appId=" + applicationLink.getId() + pageIdString;
    }

    public String removeRemoteLink(final String issue, String link) throws ClientException, RemoteRestException {
        final RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        String linkId = link;
        // An all-digit value is used directly as the link id. Anything else is matched against all
        // of the issue's remote links.
        if (! NumberUtils.isDigits(link)) {
            RemoteLink remoteLink = RemoteLink.find(link, client.getRemoteHelper().getRemoteLinkList(remoteIssue, null, Integer.MAX_VALUE, null));
            if (remoteLink == null) {
                throw new ClientException("'" + link + "' could not be found as a remote link for issue " + issue + ".");
            }
            linkId = remoteLink.getIdString();
        }
        client.getRemoteHelper().removeRemoteLink(remoteIssue.getKey(), linkId);
        return "Remote link '" + link + "' removed.";
    }

    public String getRemoteLinkList(String issue, String link, final int outputFormat, int limit, Pattern pattern, Pattern informationPattern) throws ClientException, RemoteRestException {
        final RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        List<RemoteLink> list = getRemoteLinkList(remoteIssue, link, outputFormat, limit, pattern, informationPattern);
        StringBuilder builder;

        builder = new StringBuilder();
        // The CSV header is skipped when appending to an existing file, so the header does not
        // repeat.
        if (! client.isExistingFileWithAppend()) {
            RemoteLink.appendCsvHeader(builder, outputFormat);
            builder.append("\n");
        }
        
        for (RemoteLink entry: list) {
            entry.appendCsv(builder, outputFormat);
            builder.append("\n");
        }

        String message = list.size() + " remote links for issue: " + remoteIssue.getKey();
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    public List<RemoteLink> getRemoteLinkList(final RemoteIssue remoteIssue, String link, final int outputFormat, int limit, Pattern pattern, Pattern informationPattern) throws ClientException, RemoteRestException {
        boolean needInformation = (outputFormat == 999);
        boolean needInformationFiltering = (informationPattern != null);
        // When filtering on information, every link is fetched, so that the limit applies after
        // filtering and not before it.
        List<RemoteLink> list = client.getRemoteHelper().getRemoteLinkList(remoteIssue, link, needInformationFiltering ? Integer.MAX_VALUE : limit, pattern);

        if (needInformation || needInformationFiltering) {

       // get remote link info on Confluence
            for (RemoteLink entry : list) {
                // Only Confluence links get information. A blank target user or password is passed
                // as null.
                if ("com.atlassian.confluence".equals(entry.getApplicationType())) {
                    String targetUser = client.getTargetUserParameter();
                    String targetPassword = client.getTargetPasswordParameter();
                    entry.setInformation(client.getConfluenceHelper().getConfluenceInfo(entry, false, StringUtils.isNotBlank(targetUser) ? targetUser : null, StringUtils.isNotBlank(targetPassword) ? targetPassword : null));
                }
            }

       // apply informationPattern to output to limit entries
            if (needInformationFiltering) {
                Iterator<RemoteLink> iterator = list.listIterator();
                while (iterator.hasNext()) {
                    RemoteLink entry = iterator.next();
                    // Uses matches(), so informationPattern must match the whole information
                    // string.
                    if (! informationPattern.matcher(entry.getInformationAsString()).matches()) {
                        iterator.remove();
                    }
                }
       // apply actual limit on output
                if (list.size() >= limit && limit > 0) {
                    list = list.subList(0, limit);
                }
            }
        }
        return list;
    }

    /**
     * For each listed link, puts its name and id into the replace map, then substitutes, filters
     * and runs every line from the file parameter. Once any line fails, later links are skipped
     * unless the continue option was given. The completion message reports the good and bad
     * counts.
     */
    public String runFromRemoteLinkList(final String issue, String link, int limit, Pattern pattern, Pattern informationPattern) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        String lines = "";
        String file = client.getFileParameter();
        boolean usingFile = ! file.equals("");

        if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }

        // With no file, lines stays "" and splits into a single empty line. isActionLine is told
        // that no file is in use.
        String[] lineArray = lines.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        final RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        // Passing 999 only when informationPattern is set means the Confluence lookups happen only
        // when they are needed for filtering.
        List<RemoteLink> list = getRemoteLinkList(remoteIssue, link, informationPattern == null ? 1 : 999, limit, pattern, informationPattern);
        for (final RemoteLink entry: list) {
            if (tracking.noBad() || continueOnError) {
                client.getReplaceMap().put("remoteLink", entry.getName());
                client.getReplaceMap().put("remoteLinkId", entry.getIdString());

                for (String line: lineArray) {
                    line = client.findReplace(line.trim());
                    if (client.isActionLine(line, quiet, ! usingFile)) {
                        line = client.updateLineWithCommon(line);
                        // findReplace runs again after updateLineWithCommon, so replacement
                        // variables added by the common update are also substituted.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                   };
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }
}

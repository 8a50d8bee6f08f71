/*
 * Manages the server's application links through the applinks REST service. Listing, lookup and
 * the run action all start from getApplicationLinkListInternal, which fetches the whole list in
 * one request and filters it locally. find builds on that list to map a name or url to a link; add
 * uses find to refuse duplicates, and remove uses it to get the id for the delete. The run action
 * stores each link's name and id in the client's replace map before running the action lines.
 */
package org.ellaria.common.cli.requesthelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.RemoteApplicationLink;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.json.simple.JSONObject;

/**
 * Application links of the server: list, get, add and remove, and this server's own identity.
 */
public class ApplicationLinksRequestHelper {
    /**
     * The client's request helper gets this prefix, so the request paths below are relative to it.
     */
    public static final String SERVICE = "/rest/applinks/1.0";

    protected final DefaultRemoteClient client;

    public ApplicationLinksRequestHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    protected DefaultRequestHelper getHelper() {
        return client.getRequestHelper(SERVICE);
    }

    /** This server as an application link: its id, name, url and type. */
    public RemoteApplicationLink getManifest() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getHelper();
        // The manifest gives the url under url, not rpcUrl as list entries do, so the fields are
        // read here instead of through the JSON constructor.
        helper.makeRequest("/manifest");
        JSONObject json = helper.getResponseJson();
        return new RemoteApplicationLink(JsonUtils.getString(json, "id"), JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "url"), JsonUtils.getString(json, "typeId"));
    }

    /** The links of the type (any type when blank) whose name or url matches the regex. */
    public List<RemoteApplicationLink> getApplicationLinkListInternal(String type, int limit, Pattern regex) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getHelper();
        helper.makeRequest("/applicationlink");
        List<RemoteApplicationLink> list = new ArrayList<RemoteApplicationLink>();
        for (Object entry : JsonUtils.getJsonArray(helper.getResponseJson(), "applicationLinks")) {
            RemoteApplicationLink link = new RemoteApplicationLink((JSONObject) entry);
            // Type compares without case, and a blank type accepts every link. The regex must
            // match the whole name or the whole url. Once the limit is reached no more links are
            // added, so with limit 2 and three matches only the first two in server order are
            // kept, and a limit of 0 returns none.
            if (list.size() < limit && (StringUtils.isBlank(type) || type.equalsIgnoreCase(link.getType()))
                    && (regex == null || regex.matcher(link.getName()).matches() || regex.matcher(link.getUrl()).matches())) {
                list.add(link);
            }
        }
        return list;
    }

    public String getApplicationLinkList(String type, int outputFormat, int limit, Pattern regex) throws ClientException, RemoteRestException {
        List<RemoteApplicationLink> list = getApplicationLinkListInternal(type, limit, regex);
        StringBuilder builder = new StringBuilder();
        // The heading row is left out when appending to an existing file, so that file keeps a
        // single heading.
        if (!client.isExistingFileWithAppend()) {
            RemoteApplicationLink.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteApplicationLink link : list) {
            link.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " application links in list", !list.isEmpty(), builder);
    }

    public String runFromApplicationLinkList(String type, int limit, Pattern regex) throws ClientException, RemoteRestException {
        TrackingCounts counts = new TrackingCounts();
        // quiet and simulate come from whether the user gave those options, not from parameters.
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        for (RemoteApplicationLink link : getApplicationLinkListInternal(type, limit, regex)) {
            // Set before each link's lines, so @applicationLink@ and @applicationLinkId@ name the
            // current link; the last link's values remain afterwards.
            client.getReplaceMap().put("applicationLink", link.getName());
            client.getReplaceMap().put("applicationLinkId", link.getId());
            for (String line : client.getRunFromLineList()) {
                if (client.isActionLine(line, quiet)) {
                    if (client.doSingleRunLine(client.updateLineWithCommon(client.findReplace(line)), quiet, client.getJsapResult().userSpecified("simulate"))) {
                        counts.addGood();
                    } else {
                        // A failed line is counted, and the loop goes on to the next line and the
                        // next link without stopping.
                        counts.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /** The link whose name or url is the value; null when none. */
    protected RemoteApplicationLink find(String nameOrUrl) throws ClientException, RemoteRestException {
        // Uses the unfiltered, unlimited list. The name is compared before the url, and the first
        // link matching either is returned.
        for (RemoteApplicationLink link : getApplicationLinkListInternal("", Integer.MAX_VALUE, null)) {
            // The url comparison strips trailing slashes and ignores case, as findByUrl does.
            if (link.getName().equalsIgnoreCase(nameOrUrl) || link.getUrl().replaceAll("/+$", "").equalsIgnoreCase(nameOrUrl.replaceAll("/+$", ""))) {
                return link;
            }
        }
        return null;
    }

    public String getApplicationLink(String nameOrUrl) throws ClientException, RemoteRestException {
        RemoteApplicationLink link = find(nameOrUrl);
        if (link == null) {
            throw new ClientException("Application link " + CliUtils.quoteString(nameOrUrl) + " not found.");
        }
        StringBuilder builder = new StringBuilder();
        link.appendFormattedOutput(builder);
        return client.standardFinishNew("Application link " + CliUtils.quoteString(link.getName()), builder);
    }

    /** Links the server at the url; its type is taken from the other server's manifest. */
    @SuppressWarnings("unchecked")
    public String addApplicationLink(String url, String name, boolean doContinue) throws ClientException, RemoteRestException {
        // find also matches by name, so a url equal to an existing link's name counts as a
        // duplicate.
        RemoteApplicationLink existing = find(url);
        if (existing != null) {
            if (doContinue) {
                return "Application link to " + url + " already exists.";
            }
            throw new ClientException("Application link to " + url + " already exists.");
        }
        JSONObject json = new JSONObject();
        json.put("rpcUrl", url);
        // A blank name falls back to the url.
        json.put("name", StringUtils.isBlank(name) ? url : name);
        DefaultRequestHelper helper = getHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeRequest("/applicationlink");
        RemoteApplicationLink link = new RemoteApplicationLink(helper.getResponseJson());
        // The new id is stored as applicationLinkId so that later action lines can refer to the
        // created link.
        client.getReplaceMap().put("applicationLinkId", link.getId());
        return "Application link " + CliUtils.quoteString(link.getName()) + " added with id " + link.getId() + ".";
    }

    public String removeApplicationLink(String nameOrUrl, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteApplicationLink link = find(nameOrUrl);
        if (link == null) {
            if (doContinue) {
                return "Application link " + CliUtils.quoteString(nameOrUrl) + " not found.";
            }
            throw new ClientException("Application link " + CliUtils.quoteString(nameOrUrl) + " not found.");
        }
        DefaultRequestHelper helper = getHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        try {
            // The id is url-encoded into the path. A not-found reply here becomes a
            // ClientException whatever the continue setting.
            helper.makeRequest("/applicationlink/" + CliUtils.encode(link.getId()));
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            throw new ClientException("Application link " + CliUtils.quoteString(nameOrUrl) + " not found.");
        }
        return "Application link " + CliUtils.quoteString(link.getName()) + " removed.";
    }
}

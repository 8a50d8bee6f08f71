package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueLink;

/**
 * The helper for the --copyLinks action.
 */
public class CopyLinksHelper extends JiraHelper {

    /** The clone map. */
    protected Map<RemoteIssue, RemoteIssue> cloneMap = new HashMap<RemoteIssue, RemoteIssue>();
    /** The old/new key mapping. */
    protected SortedMap<String, String> keyMap = new TreeMap<String, String>();
    /** The list of issues done. */
    protected List<String> doneList = new ArrayList<String>();

    /**
     * Constructs a new instance.
     *
     * @param client The client the helper is associated with
     */
    public CopyLinksHelper(final JiraClient client) {
        super(client);
    }

    /**
     * @param issue the issue to set
     * @param clonedIssue the clonedIssue to set
     */
    public void add(final RemoteIssue issue, final RemoteIssue clonedIssue) {
        // Records both the objects, which getIssue uses to skip a remote fetch, and the keys,
        // which drive copyLinks and key translation. Adding the same original again replaces its
        // clone.
        cloneMap.put(issue, clonedIssue);
        keyMap.put(issue.getKey(), clonedIssue.getKey());
    }

    /**
     * @param subtaskCloneMap the subtaskCloneMap to set
     */
    public void addSubtaskCloneMap(final Map<RemoteIssue, RemoteIssue> subtaskCloneMap) {
        // Same bookkeeping as add, once for each subtask pair.
        for (final Map.Entry<RemoteIssue, RemoteIssue> entry : subtaskCloneMap.entrySet()) {
            cloneMap.put(entry.getKey(), entry.getValue());
            keyMap.put(entry.getKey().getKey(), entry.getValue().getKey());
        }
    }

    /**
     * Copies the links for a list of issues.
     *
     * @throws ClientException
     *             Invalid argument
     * @throws RemoteRestException
     *             Remote error
     */
    public void copyLinks() throws CliClient.ClientException, CliClient.RemoteRestException {
        final TrackingCounts tracking = new TrackingCounts();
        // keyMap is a TreeMap, so originals are handled in string order of their keys, e.g.
        // "ABC-10" before "ABC-2".
        for (final String entry : keyMap.keySet()) {
            copyLinks(tracking, entry);
        }
        // The failure count appears only when nonzero, e.g. "2 links failed to be copied. 5 links
        // copied."
        String message = tracking.getBadCount() == 0 ? "" : tracking.getBadCount() + " links failed to be copied. ";
        message += tracking.getGoodCount() + " links copied.";
        if (!client.getJsapResult().userSpecified("quiet") && StringUtils.isNotBlank(message)) {
            client.getOut().println(message);
        }
    }

    /**
     * Points the Epic Link of each clone whose epic was cloned too at the epic's clone. Issues
     * without an Epic Link field are left alone.
     *
     * @throws CliClient.RemoteRestException Remote error
     */
    public void correctEpicLinks() throws CliClient.RemoteRestException {
        for (final RemoteIssue clone : cloneMap.values()) {
            try {
                final String epic = client.getFieldHelper().getFieldValue(clone, "Epic Link", false);
                if (StringUtils.isNotBlank(epic) && keyMap.containsKey(epic)) {
                    client.getFieldHelper().setFieldValue(clone.getKey(), "Epic Link", keyMap.get(epic), null, null, null, null,
                            false, false, false, null, true);
                }
            } catch (CliClient.ClientException exception) {
                if (client.getVerbose()) {
                    client.getOut().println("Epic link of " + clone.getKey() + " not corrected. " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Copies the links of one original issue.
     *
     * @param tracking
     *            The tracking counts
     * @param original
     *            The original issue key
     * @throws ClientException
     *             Invalid argument
     * @throws RemoteRestException
     *             Remote error
     */
    public void copyLinks(final TrackingCounts tracking, final String original) throws CliClient.ClientException,
            CliClient.RemoteRestException {
        // Integer.MAX_VALUE asks for every link of the original, with no limit.
        final List<RemoteIssueLink> list = client.getLinkHelper().getLinkList(original, false, false,
                Integer.MAX_VALUE, null);
        // Now add links from each link for this new issue
        for (final RemoteIssueLink entry : list) {
            try {
                String source = entry.getIssue();
                // A link touching an original already handled was copied with that issue, so it is
                // skipped. This stops a link between two cloned issues from being copied twice.
                if (!doneList.contains(source)) {
                    // Cloned ends are swapped for their clone keys. Ends that were not cloned keep
                    // their key, so the new link points at the uncloned issue.
                    if (keyMap.keySet().contains(source)) {
                        source = keyMap.get(source);
                    }
                    // Looks in the clone map first and fetches remotely only when the key is
                    // unknown.
                    final RemoteIssue remoteSource = getIssue(source);
                    String target = entry.getToIssue();
                    if (!doneList.contains(target)) {
                        if (keyMap.keySet().contains(target)) {
                            target = keyMap.get(target);
                        }
                        final String message = client.getLinkHelper().linkIssue(remoteSource, target,
                                entry.getTypeName(), null, null, null, entry);
                        if (!client.getJsapResult().userSpecified("quiet")) {
                            client.getOut().println(message);
                        }
                        tracking.addGood();
                    }
                }
            } catch (final CliClient.ClientException exception) {
                // A ClientException counts as one failed link and the loop goes on. A
                // RemoteRestException propagates and stops the whole copy.
                client.getOut().println(
                        "Link " + CliUtils.quoteString(entry.getTypeName()) + " not copied. Error: "
                                + exception.getMessage());
                tracking.addBad();
            }
        }
        // The original is marked done only after all its links were tried, including failed ones.
        doneList.add(original);
    }

    /**
     * Gets the RemoteIssue for an issue key.
     *
     * @param key
     *            The key
     * @return the RemoteIssue
     * @throws ClientException
     *             Invalid data
     * @throws RemoteRestException
     *             Remote error
     */
    protected RemoteIssue getIssue(final String key) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Linear search of originals, then of clones. If neither holds the key, it is fetched over
        // REST.
        for (final RemoteIssue entry : cloneMap.keySet()) {
            if (entry.getKey().equals(key)) {
                return entry;
            }
        }
        for (final RemoteIssue entry : cloneMap.values()) {
            if (entry.getKey().equals(key)) {
                return entry;
            }
        }
        return client.getIssueHelper().getRemoteIssueRest(key);
    }

}

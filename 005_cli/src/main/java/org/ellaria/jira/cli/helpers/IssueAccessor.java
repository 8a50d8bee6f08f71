package org.ellaria.jira.cli.helpers;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.converters.Converter;
import org.ellaria.jira.cli.converters.DefaultConverter;
import org.ellaria.jira.cli.objects.RemoteIssue;

/**
 * Wraps a RemoteIssue and lazily provides a fully loaded copy of it and an accessor for its parent.
 * Loaded values are cached; the issue is not cloned more than once.
 */
public class IssueAccessor extends JiraHelper {
	
	protected RemoteIssue issue;
	protected RemoteIssue baseIssue;
	protected IssueAccessor parentIssueAccessor;
	protected Converter converter;
	protected String dateFormat;
	protected boolean useDefaultConverter;
	
	public IssueAccessor(JiraClient client, RemoteIssue remoteIssue) {
		super(client);
		this.baseIssue = remoteIssue;
	}

	public IssueAccessor(JiraClient client, RemoteIssue remoteIssue, Converter converter) {
		this(client, remoteIssue);
		this.converter = converter;
	}

	/**
	 * This constructor always uses a DefaultConverter built from the issue's project and
	 * dateFormat.
	 */
	public IssueAccessor(JiraClient client, String issue, String dateFormat) throws RemoteRestException {
		this(client, new RemoteIssue(null, issue));
		this.dateFormat = dateFormat;
		useDefaultConverter = true;
	}
	
	public IssueAccessor getParentIssueAccessor() throws ClientException, RemoteRestException {
		// A non-subtask is its own parent, so the accessor returns itself.
		if (parentIssueAccessor == null)
			parentIssueAccessor = baseIssue.isSubtask() ? new IssueAccessor(client, baseIssue.getParent(), baseIssue.getFields().getConverter()) : this;
		return parentIssueAccessor;
	}
	
	public RemoteIssue getIssue() throws ClientException, RemoteRestException {
		if (issue == null) {
			// With any converter, the issue is reloaded by key with all field meta rather than
			// cloned.
			if (useDefaultConverter || converter != null) {
				issue = client.getIssueHelper().getRemoteIssueRestAllMeta(baseIssue.getKey());
				issue.getFields().setConverter(useDefaultConverter ? new DefaultConverter(client, issue.getProject().getKey(), dateFormat) : converter);
			}
			else {
				try {
					// TODO: add service with option to make a mix of RemoteFields - all meta if data did not come in from rest; simple if it did?
					issue = baseIssue.clone(baseIssue.getFields().clone(client.getCacheHelper().getAllFieldsMeta()));
				} catch (ClientException | RemoteRestException exception) {
					// On failure the base issue is used uncloned, so later changes to it also
					// affect baseIssue.
					issue = baseIssue;
					if (issue.getVerboseOut() != null)
						issue.getVerboseOut().println("Ignored exception: "+ exception.toString());
				}
			}
		}
		return issue;
	}
	
	public boolean keyEquals(String key) {
		// The comparison is case-sensitive.
		return baseIssue.getKey().equals(key);
	}

}

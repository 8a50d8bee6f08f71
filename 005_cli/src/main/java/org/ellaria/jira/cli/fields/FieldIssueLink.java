/*
 * Keeps a JSON object value and builds a new RemoteIssueLink from that object on every
 * getIssueLink call.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;
import org.ellaria.jira.cli.objects.RemoteIssueLink;

public class FieldIssueLink extends Field {

	@SuppressWarnings("unchecked")
	public FieldIssueLink(String customFieldId, JSONObject field) {
		super(customFieldId, field);
}

	public RemoteIssueLink getIssueLink(){
		return new RemoteIssueLink((JSONObject) value);
	}
}

/*
 * Represents an organization field whose value is a JSON object with "name" and "id" entries. It
 * can be built from a ready object, from a numeric id alone, or from a name looked up to an id
 * through the converter. Text output shows the name, optionally quoted, and then optionally the id
 * in parentheses.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.jira.cli.fields.OrganizationConverter;

public class FieldOrganization extends FieldAsJson {

	public FieldOrganization(String fieldName, JSONObject value) {
		super(fieldName, value);
	}

	/**
	 * Only an "id" entry is set here, so getString on such a field returns "" until a name is
	 * present.
	 */
	public FieldOrganization(String fieldName, Long orgId) {
		super(fieldName, JsonUtils.getElementJson("id", orgId.longValue()));
	}

	public FieldOrganization(String fieldName, String origName, OrganizationConverter converter)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		super(fieldName, new JSONObject());
		// The lookup runs before anything is put into the object, so a failing name throws with
		// neither entry filled.
		Long orgId = converter.convertOrganizationNameToId(origName);
		JSONObject json = getJsonValue();
		json.put("name", origName);
		json.put("id", orgId);
	}

	@Override
	protected String getBaseString() {
		return value != null && value instanceof JSONObject ? JsonUtils.getString((JSONObject) value, "name") : "";
	}

	protected String getIdString() {
		return value != null && value instanceof JSONObject ? JsonUtils.getString((JSONObject) value, "id") : "";
	}

	protected Integer getId() {
		return (value != null && value instanceof JSONObject) ? JsonUtils.getInteger((JSONObject) value, "id") : null;
	}

	@Override
	public String getString(boolean addKey, boolean addQuoteAsNeeded) {
		String result = getBaseString();
		// With no name, the result stays "" and neither quotes nor the id are added; for example
		// {"id":5} prints as empty, and {"name":"Ops","id":5} with addKey prints as Ops (5).
		if (!"".equals(result)) {
			// do double quote
			if (addQuoteAsNeeded) {
				result = CliUtils.quoteString(result);
			}
			if (addKey) {
				result += " (" + getIdString() + ")";
			}
		}
		return result;
	}

}

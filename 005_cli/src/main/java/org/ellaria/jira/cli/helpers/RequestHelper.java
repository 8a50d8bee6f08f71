/*
 * Request helper for JSON REST calls that rewrites error messages so custom field ids also show
 * their field names. setErrorMessages reads the errors object of a failed response and
 * improveMessage annotates each key, using a FieldsMeta that must be supplied through
 * setFieldsMetaForErrors before the request; without it, messages pass through unchanged.
 */
package org.ellaria.jira.cli.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldsMeta;

public class RequestHelper extends DefaultRequestHelper {

    protected final JiraClient client;

    /**
     * Captures customfield_ followed by its digits; only the first occurrence in a message is
     * used.
     */
    public static final String CUSTOM_FIELD_REGEX = "(customfield_\\d+)";

    protected Pattern customFieldPattern;

    /**
     * Field metadata used only for rewriting error messages; null turns the rewriting off.
     */
    protected FieldsMeta fieldsMetaForErrors;

    protected FieldsMeta getFieldsMetaForErrors() {
        return fieldsMetaForErrors;
    }

    protected void setFieldsMetaForErrors(FieldsMeta fieldsMetaForErrors) {
        this.fieldsMetaForErrors = fieldsMetaForErrors;
    }

    protected Pattern getCustomFieldPattern() {
        if (customFieldPattern == null) {
            customFieldPattern = Pattern.compile(CUSTOM_FIELD_REGEX);
        }
        return customFieldPattern;
    }

    public RequestHelper(JiraClient client) {
        super(client);
        this.client = client;
    }

    @Override
    protected void setErrorMessages(String errorData) {
        JSONObject jObj = JsonUtils.getJsonOrNull(errorData);
        if (jObj != null) {
            jObj = JsonUtils.getJson(jObj, "errors");
            if (jObj != null) {
                for (Object key : jObj.keySet()) {
                    addError(improveMessage(key.toString())+": "+jObj.get(key).toString());
                }
            }
        }
        if (getErrorMessages().size() == 0) {
            super.setErrorMessages(errorData);
        }
    }

    protected String improveMessage(String error) {
        // With metadata marking customfield_10010 as a custom field named Team, customfield_10010:
        // Field is required becomes customfield_10010 (Team): Field is required. Every occurrence
        // of that id text is replaced; ids without metadata or not marked custom stay as they are.
        if (getFieldsMetaForErrors() != null) {
            Matcher matcher = getCustomFieldPattern().matcher(error);
            if (matcher.find()) {
                String custom = matcher.group(1);
                FieldMeta meta = getFieldsMetaForErrors().get(custom);
                if (meta != null && meta.getCustom()) {
                    error = error.replace(custom, custom + " (" + meta.getName() + ")");
                }
            }
        }
        return error;
    }
}

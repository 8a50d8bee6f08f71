/*
 * Comment field backed by the comment's JSON object. Its accessors read the author name, creation
 * date and body from that object, and its display text comes from formatting the object as a
 * RemoteComment.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.jira.cli.objects.RemoteComment;

public class FieldComment extends FieldAsJson{

    public FieldComment(String externalName, JSONObject jsonValue) {
        super(externalName, jsonValue);
    }

    public String getAuthor() {
        // The author entry is read as a string and passed through JsonUtils.getJson before its
        // name is taken.
        JSONObject author = JsonUtils.getJson(JsonUtils.getString(getJsonValue(),"author")); 
        return JsonUtils.getString(author, "name");
    }

    public String getCreated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(JsonUtils.getString(getJsonValue(),"created"), true);
    }

    public String getBody() {
        return JsonUtils.getString(getJsonValue(), "body");
    }
    
    @Override
    public String getBaseString() {
        StringBuilder builder = new StringBuilder();
        // A formatting exception is swallowed, and whatever text was already appended is returned,
        // possibly "".
        try {
            if(getJsonValue() != null) {
                RemoteComment comment = new RemoteComment(getJsonValue());
                comment.appendFormatted(builder, null);
            }
        } catch(CliClient.ClientException | CliClient.RemoteRestException e) {
            // formatting errors leave the result empty
        }
        return builder.toString();
    }

    
}

/*
 * Looks up the Confluence space key and page title for a Jira remote link. The link's page-view
 * URL is turned into a REST content URL and requested through a ConfluenceRemoteHelper that is
 * created once and reused. The request is made anonymously unless the target user is asked for; on
 * a 401 or 404 it is retried once with the target credentials, if both are given. Credentials are
 * reset on every call, so those from an earlier call never carry over.
 */
package org.ellaria.jira.cli.helpers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteLink;

public class ConfluenceHelper extends JiraHelper {
   protected ConfluenceRemoteHelper confluenceRemoteHelper;

   public ConfluenceHelper(JiraClient cli) {
      super(cli);
   }

   protected ConfluenceRemoteHelper getConfluenceRemoteHelper() {
      if (confluenceRemoteHelper == null) {
         confluenceRemoteHelper = new ConfluenceRemoteHelper(client);
      }
      return confluenceRemoteHelper;
   }

   public Map<String, String> getConfluenceInfo(RemoteLink remoteLink, boolean useTargetUser, String targetUser, String targetPass) throws ClientException, RemoteRestException {
      Map<String, String> info = new HashMap<String, String>();
      String url = remoteLink.getUrl();
      if (url != null) {
         // For example, ".../pages/viewpage.action?pageId=12345" becomes
         // ".../rest/api/latest/content/12345"; URLs of other shapes are requested unchanged.
         url = url.replace("pages/viewpage.action?pageId=", "rest/api/latest/content/");
         boolean canUseTargetUser = StringUtils.isNotBlank(targetUser) && StringUtils.isNotBlank(targetPass);

         // set user to anonymous
         getConfluenceRemoteHelper().setUser("anonymous");
         getConfluenceRemoteHelper().setPassword("");
         if (useTargetUser && canUseTargetUser) {
            getConfluenceRemoteHelper().setUser(targetUser);
            getConfluenceRemoteHelper().setPassword(targetPass);
         }

         // got link data, just extract space and title info
         try {
            getConfluenceRemoteHelper().restRequestWithFullUrl(RequestType.GET, url, null, RequestContentType.JSON, RequestContentType.JSON, false);
            JSONObject json = getConfluenceRemoteHelper().getResponseJson();
            if (json != null) {
               // The space member is read back as a string and parsed again as JSON to get its
               // key.
               JSONObject space = JsonUtils.getJson(JsonUtils.getString(json, "space"));
               info.put("space", JsonUtils.getString(space, "key"));
               info.put("title", JsonUtils.getString(json, "title"));
            }
         }
         catch (RemoteRestException e) {
            // if unauthorized or not found, try again with the target user
            if (!useTargetUser
                  && canUseTargetUser
                  && (getConfluenceRemoteHelper().getResponseCode() == 401
                  || getConfluenceRemoteHelper().getResponseCode() == 404)) {
               // The retry passes useTargetUser true, so its own catch cannot retry again. Its map
               // replaces the empty one; any other REST failure leaves an empty map.
               info = getConfluenceInfo(remoteLink, true, targetUser, targetPass);
            }
         }
         // ignore error
         catch (Exception e) {
            if (client.getVerbose()) client.getOut().println("Ignore error retrieving page information. " + e.toString());
         }
      }

      return info;
   }
}

/*
 * Lists and deletes Jira administration configuration items such as screens, schemes and field
 * configurations. It fetches admin HTML pages through the client's pseudo remote helper and
 * scrapes them with regular expressions. Each per-type list method supplies a page path and a set
 * of patterns to getConfigEntityList, which cuts the page into row blocks and builds
 * RemoteConfigEntity objects holding id, name, description, a delete flag and related names.
 * getEntityList dispatches by TYPE, and its results feed getList for CSV output, runFromEntityList
 * for replaying action lines per entity, and the delete pre-check. deleteEntity sends a request to
 * a per-type delete page and then scans the returned page for an error message.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteConfigEntity;
import org.ellaria.jira.cli.objects.RemoteEntity;

public class ConfigManagementHelper extends JiraHelper {
   // configuration entity types
   public enum TYPE { SCREEN("screen"),
      SCREEN_SCHEME("screen scheme"),
      ISSUE_TYPE_SCREEN_SCHEME("issue type screen scheme"),
      ISSUE_TYPE_SCHEME("issue type scheme"),
      FIELD_CONFIGURATION("field configuration"),
      FIELD_CONFIGURATION_SCHEME("field configuration scheme"),
      WORKFLOW_SCHEME("workflow scheme"),
      PERMISSION_SCHEME("permission scheme"),
      NOTIFICATION_SCHEME("notification scheme"),
      ISSUE_SECURITY_SCHEME("issue security scheme");
      private final String name;
      private TYPE(String s) { name = s; }
      public String toString(){ return this.name; }
   };

   public ConfigManagementHelper(JiraClient cli) {
      super(cli);
   }

   /**
    * Scrapes the entity list for the type, then runs the action file once per entity, with
    * replacement variables named after variableName.
    */
   public String runFromList(TYPE type, int max, Pattern regexFilter, String variableName) throws ClientException, RemoteRestException {
      List<RemoteConfigEntity> entityList = getEntityList(type, max, regexFilter);
      return runFromEntityList(entityList, variableName);
   }

   protected List<RemoteConfigEntity> getScreenList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewFieldScreens.jspa";
      // getConfigEntityList reads the name from group 1 of the block pattern, so every block regex
      // must capture the name first. Here the name is element text after the field-screen-name
      // marker, and the two related patterns collect screen scheme links and workflow transition
      // links found inside the same row.
      String blockRegex = "(?s)<tr.*?field-screen-name.*?>(.*?)<.*?</tr>";
      String idRegex = "(?s)data-field-screen-id=\"(\\d+).*?\".*?<";
      String descriptionRegex = "(?s)<div class=\"field-screen-description.*?>(.*?)<";
      String deleteEnabledRegex = "(?s)=\"delete";
      String relatedListRegex = "(?s)<a href=\".*?ConfigureFieldScreenScheme.*?>(.*?)</";
      String related2ListRegex = "(?s)<a href=\".*?ViewWorkflowTransition.*?>(.*?)</";

      // A null idDefault means rows whose id pattern finds nothing are dropped rather than listed.
      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, related2ListRegex, null);
   }

   protected List<RemoteConfigEntity> getScreenSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewFieldScreenSchemes.jspa";
      String blockRegex = "(?s)<tr.*?field-screen-scheme-name.*?>(.*?)<.*?</tr>";
      String idRegex = "(?s)data-field-screen-scheme-id=\"(\\d+).*?\".*?<";
      String descriptionRegex = "(?s)<div class=\"field-screen-scheme-description.*?>(.*?)<";
      String deleteEnabledRegex = "(?s)=\"delete";
      String relatedListRegex = "(?s)<a.*?href=\".*?ConfigureIssueTypeScreenScheme.*?>(.*?)</";

      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, null);
   }

   protected List<RemoteConfigEntity> getIssueTypeScreenSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewIssueTypeScreenSchemes.jspa";
      // Unlike the screen pages, the name here is taken from an attribute value, not element text.
      String blockRegex = "(?s)<tr.*?issue-type-screen-scheme-name=\"(.*?)\">.*?</tr>";
      String idRegex = "(?s)ConfigureIssueTypeScreenScheme.*?id=(\\d+).*?>";
      String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)<";
      String deleteEnabledRegex = "(?s)=\"delete";
      // Related names are the path segment after /project-config/ in each link within the row, so
      // one entry is collected per project link.
      String relatedListRegex = "(?s)/project-config/(.*?)/";

      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, null);
   }

   protected List<RemoteConfigEntity> getIssueTypeSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ManageIssueTypeSchemes!default.jspa";
      String blockRegex = "(?s)<tr.*?data-scheme-field=\"name\".*?>(.*?)<.*?/tr>";
      String idRegex = "(?s)data-id=\"(\\d+).*?\"";
      // The description runs up to the closing div rather than the next tag, so it can contain
      // inline markup.
      String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)</div";
      String deleteEnabledRegex = "(?s)\"delete_";
      String relatedListRegex = "(?s)issue-type-name.*?>(.*?)</";
      // For issue type schemes, the first related list holds issue type names and the second holds
      // project segments.
      String related2ListRegex = "(?s)/project-config/(.*?)/";

      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, related2ListRegex, null);
   }

   protected List<RemoteConfigEntity> getFieldConfigurationSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewFieldLayoutSchemes.jspa";
      String blockRegex = "(?s)<tr.*?data-field-configuration-scheme-name=\"(.*?)\".*?</tr>";
      String idRegex = "(?s)/Configure.*?id=(\\d+).*?\".*?<";
      String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)<";
      String deleteEnabledRegex = "(?s)data-operation=\"delete\"";
      String relatedListRegex = "(?s)<a href=\".*?/project-config/(.*?)/";
      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, null);
   }

   public String runFromFieldConfigurationSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      List<RemoteConfigEntity> entityList = getFieldConfigurationSchemeList(max, regexFilter);
      return runFromEntityList(entityList, "scheme");
   }

   protected List<RemoteConfigEntity> getFieldConfigurationList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewFieldLayouts.jspa";
      // A field configuration row may link either to ViewIssueFields or to ConfigureFieldLayout!,
      // so both alternatives are accepted for locating the row and its name.
      String blockRegex = "(?s)<tr.*?/(?:(?:ViewIssueFields)|(?:ConfigureFieldLayout!)).*?>(.*?)<.*?/tr>";
      // [^<]* keeps the id search inside the same tag as the matched link, so an id belonging to a
      // later link in the row is not taken.
      String idRegex = "(?s)/(?:(?:ViewIssueFields)|(?:ConfigureFieldLayout!))[^<]*id=(\\d+).*?\"";
      String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)</div";
      String deleteEnabledRegex = "(?s)/DeleteFieldLayout";
      String relatedListRegex = "(?s)<a href=\".*?/ConfigureFieldLayoutScheme.*?>(.*?)<";
      // idDefault 0L means a row whose id pattern does not match is still listed, with id 0,
      // instead of being skipped; 0 is also passed as the fallback when the captured id text is
      // parsed.
      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, 0L);
   }

   protected List<RemoteConfigEntity> getWorkflowSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/workflows/ViewWorkflowSchemes.jspa";
      String blockRegex = "(?s)<tr.*?workflow-scheme-name.*?>.*?>(.*?)<.*?</tr>";
      String idRegex = "(?s)<a.*?schemeId=(\\d+).*?<";
      String descriptionRegex = "(?s)<div class=\"secondary.*?>(.*?)<";
      String deleteEnabledRegex = "(?s)DeleteWorkflowScheme";
      String relatedListRegex = "(?s)<a href=\".*?/project-config/(.*?)/";
      // sort
      List<RemoteConfigEntity> entityList = getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, null);
      Collections.sort(entityList, new Comparator<RemoteConfigEntity>() {
         @Override
         public int compare(RemoteConfigEntity arg0, RemoteConfigEntity arg1) {
            // Names are never null or blank here, because getConfigEntityList skips rows with a
            // blank name before creating entities.
            return arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
         }
      });
      return entityList;
   }

   protected List<RemoteConfigEntity> getPermissionSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewPermissionSchemes.jspa";
      // A row counts only if it contains an EditPermissions link with a numeric schemeId; the link
      // text becomes the name.
      String blockRegex = "(?s)<tr.*?<a href=.*?EditPermissions.*?schemeId=\\d+\">(.*?)<.*?</tr>";
      String idRegex = "(?s)<a href=.*?EditPermissions.*?schemeId=(\\d+).*?>";
      String descriptionRegex = "(?s)class=\"description\">.*?>(.*?)<";
      String deleteEnabledRegex = "(?s)=\"DeletePermissionScheme";
      String relatedListRegex = "(?s)/project-config/(.*?)/";
      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, null);
   }

   protected List<RemoteConfigEntity> getNotificationSchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewNotificationSchemes.jspa";
      String blockRegex = "(?s)<tr.*?<a href=.*?EditNotifications.*?schemeId=\\d+\">(.*?)<.*?</tr>";
      String idRegex = "(?s)<a href=.*?EditNotifications.*?schemeId=(\\d+).*?>";
      // Unlike the permission page, the description is taken directly after the description class
      // attribute, with no intervening tag skipped.
      String descriptionRegex = "(?s)class=\"description\">(.*?)<";
      String deleteEnabledRegex = "(?s)=\"DeleteNotificationScheme";
      String relatedListRegex = "(?s)/project-config/(.*?)/";
      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, null);
   }

   protected List<RemoteConfigEntity> getIssueSecuritySchemeList(int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      String requestString = "/secure/admin/ViewIssueSecuritySchemes.jspa";
      String blockRegex = "(?s)<tr.*?<a href=.*?EditIssueSecurities.*?schemeId=\\d+\">(.*?)<.*?</tr>";
      String idRegex = "(?s)<a href=.*?EditIssueSecurities.*?schemeId=(\\d+).*?>";
      String descriptionRegex = "(?s)class=\"description\">(.*?)<";
      String deleteEnabledRegex = "(?s)=\"DeleteIssueSecurityScheme";
      String relatedListRegex = "(?s)/project-config/(.*?)/";
      return getConfigEntityList(max, regexFilter, requestString, blockRegex, idRegex, descriptionRegex, deleteEnabledRegex, relatedListRegex, null, null);
   }

   /**
    * Returns a status message or throws. The checks run in order: an optional pre-check, then
    * whether a delete page exists, then the request itself, then an error scan of the response.
    * Any failure sets result, and later steps run only while result is null. With keepGoing false,
    * a failure becomes a ClientException; with keepGoing true, " Ignore." is appended and the
    * message is returned.
    */
   public String deleteEntity(TYPE type, Long id, boolean keepGoing, boolean preCheck) throws ClientException, RemoteRestException {
      String result = null;
      String label = StringUtils.capitalize(type.toString());

      if (preCheck) {
         result = validateEntityEligibleForDelete(type, id);
      }

      // WORKFLOW_SCHEME has no case in getDeleteRequest, so a workflow scheme always stops here
      // with this message.
      if (result == null && getDeleteRequest(type).isEmpty()) {
         result = label + " cannot be deleted. No delete request is available for this type.";
      }

      if (result == null) {
         Map<String, String> postParams = new HashMap<>();
         // actually need all params
         postParams.put("id", id.toString());
         // The same id is sent as both id and schemeId, along with both confirm flags, so one
         // parameter set serves every delete page regardless of which name it reads.
         postParams.put("schemeId", id.toString());
         postParams.put("confirmed", "true");
         postParams.put("confirm", "true");
         postParams.put("Delete", "Delete");

         try {
            client.getPseudoRemoteHelper().restRequest(RequestType.GET, RequestContentType.HTML, getDeleteRequest(type), postParams, null);
         } catch (RemoteRestException | ClientException e) {
            // A 500 response is checked again by re-listing. If the entity is now missing or no
            // longer delete-enabled, that validation message is reported; otherwise a generic 500
            // message is used. This branch does not look at keepGoing, because the final block
            // below decides whether to throw.
            if (e instanceof RemoteRestException
                  && client.getPseudoRemoteHelper().getResponseCode() == 500) {
               // extra check
               result = validateEntityEligibleForDelete(type, id);
               if (result == null) {
                  result = "Unknown error occurred on server. Response code: 500.";
               }
            }
            else if (keepGoing) {
               result = e.getMessage();
            }
            else {
               // Without keepGoing, non-500 failures propagate with their original exception type
               // instead of being wrapped.
               throw e;
            }
         }

         // A request that returns normally may still show an error on the returned page, so the
         // page is scanned; a null from getErrorMessage is treated as success.
         if (result == null) {
            result = getErrorMessage(client.getPseudoRemoteHelper().getResponseData(), keepGoing, id.toString());
         }
      }

      if (result != null) {
         if (keepGoing) {
            result += " Ignore.";
         }
         else {
            throw new ClientException(result);
         }
      }
      else {
         result = label + " with id " + id + " deleted.";
      }

      return result;
   }

   /**
    * Null means eligible. The entity is found by id in a full, unfiltered list (no regex filter,
    * Integer.MAX_VALUE limit), so this costs a complete page fetch each time. When the
    * deleteEnabled option is set, the list omits delete-disabled entries, so such an entity
    * reports "could not be found" rather than "not eligible".
    */
   protected String validateEntityEligibleForDelete(TYPE type, Long id) throws ClientException, RemoteRestException {
      String result = null;
      String label = StringUtils.capitalize(type.toString());
      RemoteConfigEntity entity = (RemoteConfigEntity) RemoteEntity.find(id, getEntityList(type, Integer.MAX_VALUE, null));
      if (entity == null) {
         result = label + " with id " + id + " could not be found.";
      }
      else if (!entity.isDeleteEnabled()) {
         // The reason about references is appended only when the entity reports isReferenced.
         result = label + " is not eligible to be deleted." + (entity.isReferenced() ? " Element is referenced." : "");
      }

      if (client.getVerbose())
         client.getOut().println("validate eligible for delete: " + result);

      return result;
   }

   /**
    * Returns an empty string for a type without a delete page; deleteEntity checks for this with
    * isEmpty before trying a request.
    */
   protected String getDeleteRequest(TYPE type) {
      String request = "";
      switch (type) {
      case SCREEN:
         request = "/secure/admin/DeleteFieldScreen.jspa";
         break;
      case SCREEN_SCHEME:
         request = "/secure/admin/DeleteFieldScreenScheme.jspa";
         break;
      case ISSUE_TYPE_SCHEME:
         request = "/secure/admin/DeleteOptionScheme.jspa";
         break;
      case ISSUE_TYPE_SCREEN_SCHEME:
         request = "/secure/admin/DeleteIssueTypeScreenScheme.jspa";
         break;
      case FIELD_CONFIGURATION:
         request = "/secure/admin/DeleteFieldLayout.jspa";
         break;
      case FIELD_CONFIGURATION_SCHEME:
         request = "/secure/admin/DeleteFieldLayoutScheme.jspa";
         break;
      case PERMISSION_SCHEME:
         request = "/secure/admin/DeletePermissionScheme.jspa";
         break;
      case NOTIFICATION_SCHEME:
         request = "/secure/admin/DeleteNotificationScheme.jspa";
         break;
      case ISSUE_SECURITY_SCHEME:
         request = "/secure/admin/DeleteIssueSecurityScheme.jspa";
         break;
      default:
         break;
      }
      return request;
   }

   /**
    * Each TYPE value returns from its own case; a type that reaches the end of the switch gets a
    * ClientException instead of a null list.
    */
   protected List<RemoteConfigEntity> getEntityList(TYPE type, int max, Pattern regexFilter) throws ClientException, RemoteRestException {
      switch (type) {
      case SCREEN: return getScreenList(max, regexFilter);
      case SCREEN_SCHEME: return getScreenSchemeList(max, regexFilter);
      case ISSUE_TYPE_SCREEN_SCHEME: return getIssueTypeScreenSchemeList(max, regexFilter);
      case ISSUE_TYPE_SCHEME: return getIssueTypeSchemeList(max, regexFilter);
      case FIELD_CONFIGURATION: return getFieldConfigurationList(max, regexFilter);
      case FIELD_CONFIGURATION_SCHEME: return getFieldConfigurationSchemeList(max, regexFilter);
      case PERMISSION_SCHEME: return getPermissionSchemeList(max, regexFilter);
      case NOTIFICATION_SCHEME: return getNotificationSchemeList(max, regexFilter);
      case ISSUE_SECURITY_SCHEME: return getIssueSecuritySchemeList(max, regexFilter);
      case WORKFLOW_SCHEME: return getWorkflowSchemeList(max, regexFilter);
      default:
         break;
      }
      throw new ClientException("Type " + type + " not found.");
   }

   protected String getErrorMessage(String responseString, boolean keepGoing, String id) throws ClientException {
      String result = null;
      // The greedy .* before <li> backtracks to the last list item that is followed by a closing
      // div. So if the error block holds two items, the second one's text is returned; an item
      // containing markup cannot match because of [^<]*.
      String regex = "(?s)<div class=\"aui-message error.*<li>([^<]*)</li>.*</div>";
      Matcher m = Pattern.compile(regex).matcher(responseString);
      if (m.find()) {
         // A {0} placeholder in the message is filled with the id, so "Scheme {0} is in use" with
         // id 10100 becomes "Scheme 10100 is in use"; the text is then decoded from escaped
         // markup.
         result = CliUtils.xmlDecodeQuote(m.group(1).trim().replace("{0}", id));
      }

      return result;
   }

   /**
    * The action file is read once, then each entity sets two replace-map entries, variableName +
    * "Id" and variableName, before every line is run. With "scheme", lines can use the keys
    * schemeId and scheme. Each line is find-replaced twice, before the action-line check and again
    * after updateLineWithCommon, so values added by the common update are also substituted.
    */
   protected String runFromEntityList(List<? extends RemoteEntity> entityList, String variableName) throws ClientException, RemoteRestException {
      TrackingCounts counts = new TrackingCounts();
      String lines = "";
      String filenameOnly = client.getFileParameter();
      // With no file parameter, lines stays empty, and split yields a single empty string. That
      // string is still offered to isActionLine together with the not-file-based flag.
      boolean fileBased = !filenameOnly.equals("");
      if (fileBased) {
         lines = client.getFileAsString(filenameOnly, client.getString("encoding"));
      }
      String[] linesArray = lines.split("\n");
      boolean isQuiet = client.getJsapResult().userSpecified("quiet");
      boolean isSimulate = client.getJsapResult().userSpecified("simulate");
      boolean keepGoing = client.getJsapResult().userSpecified("continue");

      for (RemoteEntity remoteEntity : entityList) {
         // After the first failure, and without --continue, the remaining entities are passed
         // over. This uses continue, so the loop still walks the list but does nothing more.
         if (!counts.noBad() && !keepGoing) continue;

         client.getReplaceMap().put(variableName + "Id", remoteEntity.getIdString());
         client.getReplaceMap().put(variableName, remoteEntity.getName());

         for (String mailString : linesArray) {
            mailString = mailString.trim();
            mailString = client.findReplace(mailString);
            if (client.isActionLine(mailString, isQuiet, !fileBased)) {
               mailString = client.updateLineWithCommon(mailString);

               mailString = client.findReplace(mailString);
               if (client.doSingleRunLine(mailString, isQuiet, isSimulate)) {
                  counts.addGood();
               }
               else {
                  counts.addBad();
               }
            }
         }
      }

      return client.getRunActionCompletionMessage(counts, isQuiet);
   }

   /**
    * The CSV header is written only when not appending to an existing file, so appended output
    * keeps a single header row.
    */
   public String getList(TYPE type, int max, Pattern regexFilter, String option1Name, String option2Name) throws ClientException, RemoteRestException {
      List<RemoteConfigEntity> configEntityList = getEntityList(type, max, regexFilter);
      StringBuilder result = new StringBuilder();
      if (!client.isExistingFileWithAppend()) {
         RemoteConfigEntity.appendCsvHeader(result, option1Name, option2Name);
         result.append("\n");
      }

      for (RemoteConfigEntity remoteEntity : configEntityList) {
         remoteEntity.appendCsv(result);
         result.append("\n");
      }

      String message = configEntityList.size() + " " + type + "s in list";
      // The second argument tells the finisher whether any entity was listed.
      return client.standardFinishNew(message, configEntityList.size() > 0, result);
   }

   /**
    * Core scraper. Each match of blockRegex is one row: group 0 is the row text, which is searched
    * for the id, description, delete marker and related names, and group 1 is the name. Rows with
    * a blank name are skipped, as are rows without an id unless idDefault is given. The max limit
    * counts only entities actually added.
    */
   protected List<RemoteConfigEntity> getConfigEntityList(int max, Pattern regexFilter, String requestString, String blockRegex, String idRegex, String descriptionRegex, String deleteEnabledRegex, String related1Regex, String related2Regex, Long idDefault) throws ClientException, RemoteRestException {
      List<RemoteConfigEntity> allEntities = new ArrayList<>();
      client.getPseudoRemoteHelper().restRequest(RequestType.GET, RequestContentType.HTML, requestString, "", null);
      String result = client.getPseudoRemoteHelper().getResponseData();
      if (client.getDebug())
         client.getOut().println("block regex: " + blockRegex);
      Matcher m = Pattern.compile(blockRegex).matcher(result);
      Pattern idPattern = Pattern.compile(idRegex);
      Pattern descriptionPattern = getPatternOrNull(descriptionRegex);
      Pattern deleteEnabledPattern = getPatternOrNull(deleteEnabledRegex);
      Pattern related1Pattern = getPatternOrNull(related1Regex);
      Pattern related2Pattern = getPatternOrNull(related2Regex);

      // When the deleteEnabled option is present, entities without a delete marker are dropped
      // after filtering.
      boolean showDeleteDisabled = !client.hasOption("deleteEnabled");
      while(m.find()){
         String blockString = m.group(0).trim();
         String name = m.group(1).trim();
         if (client.getDebug()) {
            client.getOut().println("name: " + name);
         }
         if(!StringUtils.isNotBlank(name)) {
            continue;
         }

         Matcher idMatcher = idPattern.matcher(blockString);
         boolean idFound = idMatcher.find();
         if (idFound || idDefault != null) {
            // If the captured id text cannot be parsed, idDefault is passed as the fallback; a
            // resulting null id skips the row.
            Long id = idFound ? CliUtils.getLong(idMatcher.group(1), idDefault) : idDefault;
            if (client.getDebug()) {
               client.getOut().println("id: " + id);
            }
            if (id == null) {
               continue;
            }

            String description = "";
            if (descriptionPattern != null) {
               Matcher descriptionMatcher = descriptionPattern.matcher(blockString);
               description = descriptionMatcher.find() ? descriptionMatcher.group(1).trim() : "";
            }

            RemoteConfigEntity remoteEntity = new RemoteConfigEntity(id, name, description);

            // filter on pattern
            if (regexFilter == null || regexFilter.matcher(remoteEntity.getName()).matches()) {
               if (deleteEnabledPattern != null) {
                  remoteEntity.setDeleteEnabled(deleteEnabledPattern.matcher(blockString).find());
               }
               remoteEntity.setRelatedList(getRelatedList(blockString, related1Pattern));
               remoteEntity.setRelated2List(getRelatedList(blockString, related2Pattern));

               if (showDeleteDisabled || remoteEntity.isDeleteEnabled()) {
                  allEntities.add(remoteEntity);
               }

               // The limit is checked after each entity that passes the filter, whether or not it
               // was added.
               if (allEntities.size() >= max) {
                  break;
               }
            }
         }
      }

      return allEntities;
   }

   protected Pattern getPatternOrNull(String regexString) {
      // A blank or null pattern becomes null, which callers read as "not applicable": no
      // description, an unchanged delete flag, and a null related list.
      return StringUtils.isBlank(regexString) ? null : Pattern.compile(regexString);
   }

   /**
    * Returns null when there is no pattern, which is distinct from an empty list meaning none
    * found. Otherwise it returns the trimmed group 1 of every match in the row, in page order.
    */
   protected List<String> getRelatedList(String blockString, Pattern relatedRegexPattern) {
      if (relatedRegexPattern != null) {
         List<String> related = new ArrayList<String>();
         Matcher m = relatedRegexPattern.matcher(blockString);
         while(m.find()) {
            related.add(m.group(1).trim());
         }
         return related;
      }
      return null;
   }
}

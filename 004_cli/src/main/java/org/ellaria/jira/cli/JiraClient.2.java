package org.ellaria.jira.cli;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.jira.cli.helpers.ConfigManagementHelper.TYPE;
import org.ellaria.jira.cli.objects.CopyParameters;
import org.ellaria.jira.cli.objects.ProjectSchemes;

/**
 * Command-line client that maps one action name to a single helper call and returns that call's
 * text output. The order of checks in handleRequest matters: client info, then server and
 * credentials, then licensing, then dispatch.
 */
public class JiraClient extends DefaultRemoteClient {

  /**
   * Resolves the action, applies the server, credential and license gates in that order, then runs
   * the action. The result is the text to show the user, and it is an empty string for any action
   * without a case below.
   */
  public String handleRequest(String actionString) throws CliClient.ClientException, CliClient.RemoteRestException {
    final Action action = Action.getActionWithException(actionString);
    // actions that do not require REST.
    if (action == Action.GETCLIENTINFO) {
      return getClientInfo();
    }
    // The server and credentials are verified before any remote call. That includes license
    // validation, the login and logout calls, and every action dispatched below.
    verifyRequiredServer();
    verifyRequiredTokenOrPassword();
    // actions that do not require license.
    switch (action) {
      case VALIDATELICENSE:
      case GETSERVERINFO:
      case INSTALLAPP:
      case GETAPP:
        break;
      // On Cloud, LOGIN and LOGOUT return an empty string without contacting the authentication
      // helper.
      case LOGIN:
        return isCloud() ? "" : getAuthenticationHelper().login(getUser(), getPassword(), true);
      case LOGOUT:
        return isCloud() ? "" : getAuthenticationHelper().logout();
      // This is rejected on Cloud before any lookup. It passes null for all three identifiers,
      // whereas GETUSER passes the userKey, userId and name options.
      case GETLOGININFO:
        verifyNotCloud();
        return getUserHelper().getUser(null, null, null);
      default:
        // Run actions ask for a license check.
        final boolean checkLicense = action.toString().startsWith("RUN");
        validateLicense(checkLicense);
        break;
    }
    // Only actions that broke out of the first switch reach here, so each case below runs after
    // the license step has been applied to it.
    switch (action) {
      case VALIDATELICENSE:
        return validateLicense(true);
      case GETSERVERINFO:
        return getServerInfo();
      case INSTALLAPP:
        verifyRequired("url", "file", "app", "addon");
        return getUpmClient().getAddonHelper().installAddon(getString("url"),
            getFileParameter(), getAppParameter(), getString("version"), true);
      case GETAPP:
        return getUpmClient().getAddonHelper().getAddon(getRequiredAppParameter());
      case RUN:
        // Each run action calls runFromSetUp before handing off to its helper. The continue, quiet
        // and simulate flags count only when given explicitly; their presence is what matters, not
        // a value.
        runFromSetUp();
        return getRunHelper().run(
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNIF:
        runFromSetUp();
        return getRunHelper().runIf(
            getRequiredString("value"),
            getRegexPattern(),
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMSQL:
        runFromSetUp();
        return getRunHelper().runFromSql(
            getDatabaseParameters(),
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMCSV:
        runFromSetUp();
        return getRunHelper().runFromCsv(
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMLIST:
        runFromSetUp();
        return getRunHelper().runFromList(
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMISSUELIST:
        // The search and filter options are rejected before runFromSetUp and before the
        // jql/project check, so a misused option fails with a hint and nothing else is done. The
        // same two checks guard GETISSUELIST below.
        if (jsapResult.userSpecified("search")) {
          throw new CliClient.ClientException("The search parameter is not valid in "
              + "this context. Use jql instead.");
        } else if (jsapResult.userSpecified("filter")) {
          throw new CliClient.ClientException("The filter parameter is not valid in "
              + "this context. Use jql instead. For instance --jql "
              + "\"filter = 'my filter'\".");
        }
        runFromSetUp();
        // At least one of jql or project is checked here. The jql goes through getJqlParameter,
        // while project is read plainly and may be absent.
        verifyRequired("jql", "project");
        return getIssueHelper().runFromIssueList(getJqlParameter(), getString("project"));
      case RUNFROMPROJECTLIST:
        runFromSetUp();
        return getProjectHelper().runFromProjectList(
            getUserHelper().getUserRespectingLookup(getString("lead"), false),
            getStringOrNull("category"), jsapResult.getInt("limit"), getRegexPattern());
      case RUNFROMVERSIONLIST:
        runFromSetUp();
        return getVersionHelper().runFromVersionList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern());
      case RUNFROMCOMPONENTLIST:
        runFromSetUp();
        return getComponentHelper().runFromComponentList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern());
      case RUNFROMATTACHMENTLIST:
        runFromSetUp();
        return getAttachmentHelper().runFromAttachmentList();
      case RUNFROMWORKFLOWLIST:
        runFromSetUp();
        return getWorkflowHelper().runFromWorkflowList(getInteger("limit"), getRegexPattern());
      case RUNFROMWORKFLOWSCHEMELIST:
        runFromSetUp();
        return getWorkflowHelper().runFromWorkflowSchemeList(
            getInteger("limit"), getRegexPattern());
      case RUNFROMUSERLIST:
        runFromSetUp();
        return getUserHelper().runFromUserList(
            jsapResult.userSpecified("includeInactive"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"),
            jsapResult.getInt("limit"),
            getRegexPattern(),
            jsapResult.userSpecified("continue"));
      case RUNFROMGROUPLIST:
        runFromSetUp();
        return getUserHelper().runFromGroupList(jsapResult.getInt("limit"), getRegexPattern());
      case RUNFROMCOMMENTLIST:
        runFromSetUp();
        return getCommentHelper().runFromCommentList(
            getRequiredString("issue"), jsapResult.getInt("limit"), getRegexPattern());
      case RUNFROMREMOTELINKLIST:
        runFromSetUp();
        return getRemoteLinkHelper().runFromRemoteLinkList(
            getRequiredString("issue"),
            getString("link"),
            getInteger("limit"),
            getRegexPattern(),
            getRegexPattern("regex2"));
      case RUNFROMLINKLIST:
        runFromSetUp();
        // The issue value falls back to the jql option. The second argument tells the helper which
        // option was actually given, so the same string can be treated as an issue key or as a
        // query.
        return getLinkHelper().runFromLinkList(getRequiredString("issue", "jql"),
            jsapResult.userSpecified("issue"), getInteger("limit"), getRegexPattern());
      case RUNFROMPROJECTCATEGORYLIST:
        runFromSetUp();
        return getProjectCategoryHelper().runFromProjectCategoryList(
            getInteger("limit"), getRegexPattern());
      case RUNFROMSHORTCUTLIST:
        runFromSetUp();
        return getShortcutHelper().runFromShortcutList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern());
      case GETCLIENTINFO:
        return getClientInfo();
      case RENDERREQUEST:
        return getSystemHelper().renderRequest();
      case ADDCUSTOMFIELD:
        return getFieldHelper().addCustomField(
            getRequiredString("field", "name"),
            getString("description"), getRequiredString("type"),
            getStringOrNull("search"), jsapResult.userSpecified("continue"));
      case REMOVECUSTOMFIELD:
        return getFieldHelper().removeCustomField(
            getRequiredString("field", "name"), jsapResult.userSpecified("continue"));
      case GETCUSTOMFIELDLIST:
        return getFieldHelper().getFieldList(true, getRegexPattern());
      case GETFIELDLIST:
        return getFieldHelper().getFieldList(false, getRegexPattern());
      case GETSHORTCUTLIST:
        return getShortcutHelper().getShortcutList(
            getRequiredString("project"), getLimitParameter(), getRegexPattern());
      case GETPROJECTTEMPLATELIST:
        return getProjectHelper().getProjectTemplateList(getRegexPattern());
      case CREATEPROJECT:
        // Project creation, update and clone first perform a websudo login with false. The role,
        // user and group administration actions below pass true instead.
        doWebSudoLogin(false);
        return getProjectHelper().createProject(
            getRequiredString("project"), null, getString("name"),
            getUserHelper().getUserRespectingLookup(getRequiredString("lead"), false),
            ProjectSchemes.getInstanceFromParameters(this),
            getString("defaultAssignee"), getString("description"),
            getString("url"), getProjectCategoryHelper().getCategory(getString("category"), false, true),
            getString("template"), getString("type"), null, jsapResult.userSpecified("continue"));
      case UPDATEPROJECT:
        doWebSudoLogin(false);
        // The project key is upper-cased for update and clone. Create, delete and get pass it
        // exactly as the user typed it.
        return getProjectHelper().updateProject(getRequiredString("project").toUpperCase(),
            null, getUserHelper().getUserRespectingLookup(getString("lead"), false), false, true);
      case CLONEPROJECT:
        doWebSudoLogin(false);
        return getProjectHelper().cloneProject(
            getRequiredString("project").toUpperCase(),
            getRequiredString("toProject").toUpperCase(),
            getString("name"),
            getStringOrNull("lead"),
            ProjectSchemes.getInstanceFromParameters(this),
            getStringOrNull("defaultAssignee"),
            getStringOrNull("description"),
            getStringOrNull("url"),
            getProjectCategoryHelper().getCategory(getString("category"), false, true),
            getString("template"),
            getString("type"),
            new CopyParameters(this));
      case DELETEPROJECT:
        return getProjectHelper().deleteProject(getRequiredString("project"));
      case GETPROJECT:
        return getProjectHelper().getProject(
            getRequiredString("project"), jsapResult.getBoolean("suppressId"));
      case GETPROJECTLIST:
        return getProjectHelper().getProjectList(
            getUserHelper().getUserRespectingLookup(getString("lead"), false),
            getStringOrNull("category"), jsapResult.getInt("limit"), getRegexPattern(),
            getInteger("outputFormat"));
      case ADDSHORTCUT:
        return getShortcutHelper().addShortcut(
            getRequiredString("project"), getString("name"), getString("url"));
      case REMOVESHORTCUT:
        verifyRequired("name", "id");
        return getShortcutHelper().removeShortcut(
            getRequiredString("project"), getStringOrNull("name"), getLongOrNull("id"),
            jsapResult.userSpecified("continue"));
      case GETPROJECTCATEGORY:
        return getProjectCategoryHelper().getProjectCategory(getRequiredString("category", "name"));
      case ADDPROJECTCATEGORY:
        return getProjectCategoryHelper().addProjectCategory(
            getRequiredString("name", "category"), getString("description"),
            jsapResult.userSpecified("continue"));
      case UPDATEPROJECTCATEGORY:
        return getProjectCategoryHelper().updateProjectCategory(
            getRequiredString("category"), getStringOrNull("name"), getStringOrNull("description"));
      case REMOVEPROJECTCATEGORY:
        return getProjectCategoryHelper().removeProjectCategory(
            getRequiredString("category", "name"));
      case GETPROJECTCATEGORYLIST:
        return getProjectCategoryHelper().getProjectCategoryList(
            getInteger("limit"), getRegexPattern());
      case CREATEBOARD:
        verifyRequired("filter", "project");
        return getAgileClient().getCrossClientHelper().createBoard(
            getRequiredString("name", "board"), getRequiredString("type"), null,
            getString("project"), jsapResult.userSpecified("favorite"));
      case DELETEBOARD:
        return getAgileClient().getCrossClientHelper().deleteBoard(
            jsapResult.userSpecified("deleteFilter"), jsapResult.userSpecified("continue"));
      case GETBOARDLIST:
        return getAgileClient().getCrossClientHelper().getBoardList(
            getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
      case CREATEFILTER:
        return getFilterHelper().createFilter(
            getRequiredString("name", "filter"), getRequiredString("jql"),
            getString("description"), jsapResult.userSpecified("favorite"));
      case UPDATEFILTER:
        return getFilterHelper().updateFilter(
            getFilterHelper().getFilterId(true), getStringOrNull("name"),
            getStringOrNull("jql"), getStringOrNull("description"),
            getJsapResult().userSpecified("favorite"));
      case GETFILTER:
        return getFilterHelper().getFilter(getFilterHelper().getFilterId(true));
      case DELETEFILTER:
        return getFilterHelper().deleteFilter(jsapResult.userSpecified("continue"));
      case SETSHARESCOPE:
        // The scope value is upper-cased, so "global" and "GLOBAL" send the same scope.
        return getFilterHelper().setShareScope(getRequiredString("value").toUpperCase());
      case GETFILTERLIST:
        return getFilterHelper().getFilterList(jsapResult.userSpecified("favorite"),
            getInteger("limit"), getRegexPattern());
      case GETISSUETYPELIST:
        return getProjectHelper().getIssueTypeList();
      case GETSTATUSLIST:
        return getSystemHelper().getStatusList(getString("project"));
      case GETVERSION:
        return getVersionHelper().getVersion(
            getRequiredString("project"), getRequiredString("version", "name"));
      case ADDVERSION:
        // Escaped newlines in the description are converted before the helper sees the text.
        // ADDVERSION, UPDATEVERSION, COPYVERSION and COPYCOMPONENT do this, and the release and
        // archive actions do not.
        final String description = CliUtils.convertNewLine(getString("description"));
        return getVersionHelper().addVersion(getRequiredString("project"),
            getRequiredString("version", "name"), description, getStringOrNull("after"),
            getStringOrNull("startDate"), getStringOrNull("date"), jsapResult.userSpecified("replace"));
      case UPDATEVERSION:
        final String description1 = CliUtils.convertNewLine(getString("description"));
        return getVersionHelper().updateVersion(
            getRequiredString("project"), getRequiredString("version", "name"),
            getString("name"), description1, getStringOrNull("after"),
            getStringOrNull("startDate"), getStringOrNull("date"));
      case COPYVERSION:
        // getStringOrNull keeps an absent description as null when it is handed to copyVersion.
        final String description2 = CliUtils.convertNewLine(getStringOrNull("description"));
        return getVersionHelper().copyVersion(getRequiredString("project"),
            getRequiredString("version", "name"), getRequiredString("toProject", "project"),
            getRequiredString("name", "version"), jsapResult.userSpecified("replace"),
            description2, getStringOrNull("after"), getStringOrNull("startDate"),
            getStringOrNull("date"));
      case COPYVERSIONS:
        return getVersionHelper().copyVersions(getRequiredString("project"),
            getRequiredString("toProject"), jsapResult.userSpecified("replace"));
      case DELETEVERSION:
          return getVersionHelper().deleteVersion(getRequiredString("project"),
              getRequiredString("version", "name"), getString("affectsVersions"),
              getString("fixVersions"), jsapResult.userSpecified("continue"));
      case RELEASEVERSION:
        // RELEASEVERSION and UNRELEASEVERSION share this helper; the boolean selects the
        // direction, with true meaning release.
        return getVersionHelper().releaseVersion(
            getRequiredString("project"), getRequiredString("version", "name"), true,
            getStringOrNull("date"), getStringOrNull("description"), getDateFormatHelper(),
            jsapResult.userSpecified("continue"));
      case UNRELEASEVERSION:
        return getVersionHelper().releaseVersion(
            getRequiredString("project"), getRequiredString("version", "name"), false,
            getStringOrNull("date"), getStringOrNull("description"), getDateFormatHelper(),
            jsapResult.userSpecified("continue"));
      case ARCHIVEVERSION:
        // ARCHIVEVERSION and UNARCHIVEVERSION share archiveVersion, and the boolean true means
        // archive.
        return getVersionHelper().archiveVersion(
            getRequiredString("project"), getRequiredString("version", "name"), true,
            getStringOrNull("description"), jsapResult.userSpecified("continue"));
      case UNARCHIVEVERSION:
        return getVersionHelper().archiveVersion(
            getRequiredString("project"), getRequiredString("version", "name"), false,
            getStringOrNull("description"), jsapResult.userSpecified("continue"));
      case GETCOMPONENT:
        return getComponentHelper().getComponent(
            getRequiredString("project"), getRequiredString("component", "name"));
      case ADDCOMPONENT:
        return getComponentHelper().addComponent(
            getRequiredString("project"), getRequiredString("component", "name"),
            CliUtils.convertNewLine(getString("description")), getString("lead"),
            getString("defaultAssignee"), getJsapResult().userSpecified("replace"));
      case UPDATECOMPONENT:
        return getComponentHelper().updateComponent(getRequiredString("project"),
            getRequiredString("component", "name"), getStringOrNull("name"),
            getStringOrNull("description"), getStringOrNull("lead"),
            getStringOrNull("defaultAssignee"));
      case DELETECOMPONENT:
        return getComponentHelper().deleteComponent(getRequiredString("project"),
            getRequiredString("component", "name"), jsapResult.userSpecified("continue"));
      case COPYCOMPONENT:
        final String component = getRequiredString("component", "name");
        // The target name is toComponent if given, else name, else the source component's name.
        // For example, --component Core --toProject B with neither option set copies to "Core" in
        // B.
        final String toComponent = getString("toComponent", getString("name", component));
        final String description3 = CliUtils.convertNewLine(getStringOrNull("description"));
        return getComponentHelper().copyComponent(getRequiredString("project"),
            getRequiredString("toProject", "project"), component, toComponent,
            description3, getStringOrNull("lead"), getStringOrNull("defaultAssignee"),
            getJsapResult().userSpecified("replace"));
      case COPYCOMPONENTS:
        return getComponentHelper().copyComponents(getRequiredString("project"),
            getRequiredString("toProject"), getString("components"),
            getJsapResult().userSpecified("replace"));
      case GETVERSIONLIST:
        return getVersionHelper().getVersionList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern(),
            getInteger("outputFormat"));
      case GETCOMPONENTLIST:
        return getComponentHelper().getComponentList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern(),
            getInteger("outputFormat"));
      case GETSECURITYLEVELLIST:
        return getProjectHelper().getSecurityLevelList(getRequiredString("project"),
            getRegexPattern(), getInteger("outputFormat"));
      case GETPROJECTROLELIST:
        doWebSudoLogin(true);
        return getProjectRoleHelper().getProjectRoleList(getRegexPattern());
      case GETPROJECTROLEBYUSERLIST:
        doWebSudoLogin(true);
        return getProjectRoleHelper().getProjectRoleByUserList(
            getRequiredString("userId"), getUserHelper().getUserRespectingLookup(
                getString("lead"), false), getStringOrNull("category"), getRegexPattern());
      case ADDPROJECTROLE:
        doWebSudoLogin(true);
        return getProjectRoleHelper().addProjectRole(getRequiredString("name"),
            getString("description"), jsapResult.userSpecified("replace"),
            jsapResult.userSpecified("continue"));
      case UPDATEPROJECTROLE:
        doWebSudoLogin(true);
        return getProjectRoleHelper().updateProjectRole(getRequiredString("role"),
            getStringOrNull("name"), getStringOrNull("description"));
      case REMOVEPROJECTROLE:
        doWebSudoLogin(true);
        return getProjectRoleHelper().removeProjectRole(getRequiredString("role", "name"),
            jsapResult.userSpecified("continue"));
      case GETPROJECTROLEACTORLIST:
        return getProjectRoleHelper().getProjectRoleActorList(
            getRequiredString("project"), getRequiredString("role"));
      case ADDPROJECTROLEACTORS:
        verifyRequired("userId", "group");
        return getProjectRoleHelper().addOrRemoveProjectRoleActors(
            getRequiredString("project"), getRequiredString("role"),
            getString("userId"), getString("group"), true, jsapResult.userSpecified("continue"));
      case COPYPROJECTROLEACTORS:
        return getProjectRoleHelper().copyProjectRoleActors(
            getRequiredString("project"), getRequiredString("toProject"));
      case REMOVEPROJECTROLEACTORS:
        verifyRequired("userId", "group");
        return getProjectRoleHelper().addOrRemoveProjectRoleActors(
            getRequiredString("project"), getRequiredString("role"),
            getString("userId"), getString("group"), false, false);
      case CREATEISSUE:
        // The returned value is discarded; this call only enforces the project/parent requirement.
        // Both values are then read separately with getString, so either may be null in the helper
        // call.
        getRequiredString("project", "parent");
        return getIssueHelper().createIssue(
            getString("project"), getRequiredIssueTypeParameter(), getString("parent"));
      case DELETEISSUE:
        return getIssueHelper().deleteIssue(getRequiredString("issue").toUpperCase(),
            jsapResult.userSpecified("continue"));
      case CLONEISSUE:
          return getCloneIssueHelper().cloneIssue(
              getRequiredString("issue"), getCloneToProjectParameter(), getIssueTypeParameter());
      case CLONEISSUES:
          return getCloneIssueHelper().cloneIssues(getCloneToProjectParameter(),
              getRequiredString("jql"), jsapResult.userSpecified("continue"));
      case UPDATEISSUE:
        // This is a check only, and its result is unused. Issue and jql are each read separately
        // and passed on, so the helper receives whichever one was set.
        getRequiredString("issue", "jql");
        return getIssueHelper().updateIssue(
            getString("issue"), getString("jql"), suppressNotify());
      case CREATEORUPDATEISSUE:
        // This is a check only, like CREATEISSUE. The jql option is always required here in
        // addition to project or parent.
        getRequiredString("project", "parent");
        return getIssueHelper().createOrUpdate(getRequiredString("jql"), getString("project"),
            getRequiredIssueTypeParameter(), getString("parent"),
            jsapResult.getString("dateFormat"), suppressNotify());
      case ASSIGNISSUE:
        return getIssueHelper().assignIssue(getRequiredString("issue"),
            jsapResult.userSpecified("userId") ? getString("userId") : getString("assignee"));
      case TRANSITIONISSUE:
        return getIssueHelper().transitionIssue(
            getRequiredString("issue").toUpperCase(), getRequiredString("transition"),
            getString("comment"), getString("role"), getString("group"),
            jsapResult.getString("dateFormat"));
      case PROGRESSISSUE:
        // PROGRESSISSUE uses the same helper as TRANSITIONISSUE, but the transition may also be
        // given through the step option.
        return getIssueHelper().transitionIssue(
            getRequiredString("issue").toUpperCase(), getRequiredString("transition", "step"),
            getString("comment"), getString("role"), getString("group"),
            jsapResult.getString("dateFormat"));
      // GETAVAILABLESTEPS is an alias and yields exactly the GETTRANSITIONLIST output.
      case GETAVAILABLESTEPS:
      case GETTRANSITIONLIST:
        return getIssueHelper().getTransitionList(getRequiredString("issue").toUpperCase(),
            getInteger("outputFormat"));
      case ADDCOMMENT:
        // The comment helpers for add, list and bulk get take no arguments here and read the
        // parsed options themselves.
        return getCommentHelper().addComment();
      case REMOVECOMMENT:
        return getCommentHelper().removeComment(
            getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
      case GETCOMMENT:
          return getCommentHelper().getComment(
              getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
      case UPDATECOMMENT:
          return getCommentHelper().updateComment(getRequiredString("issue").toUpperCase(),
              getRequiredLong("id"), getStringOrNull("comment"),
              getStringOrNull("role"), getStringOrNull("group"));
      case GETCOMMENTLIST:
        return getCommentHelper().getCommentList();
      case GETCOMMENTS:
        return getCommentHelper().getComments();
      case ADDATTACHMENT:
        return getAttachmentHelper().addAttachment(
            getRequiredString("issue"), getRequiredFileParameter(), getString("name"));
      case ADDATTACHMENTS:
        return getAttachmentHelper().addAttachments(getRequiredString("issue"),
            getRequiredFileParameter(), jsapResult.userSpecified("recursive"), getRegexPattern());
      case REMOVEATTACHMENT:
        return getAttachmentHelper().removeAttachment(getRequiredString("issue"));
      case COPYATTACHMENTS:
        return getAttachmentHelper().copyAttachments(getRequiredString("issue"),
            getRequiredString("toIssue"), getString("name"), getRegexPattern());
      case GETISSUE:
        return getIssueHelper().getIssue(getRequiredString("issue"),
            getString("dateFormat"), jsapResult.userSpecified("suppressId"));
      case GETISSUECOUNT:
        verifyRequired("jql", "project");
        return getIssueHelper().getIssueCount(getString("jql"), getString("project"));
      case GETISSUEHISTORYLIST:
        return getIssueHelper().getIssueHistoryList();
      case GETFIELDVALUE:
        return getFieldHelper().getFieldValue(
            getRequiredString("issue"), getRequiredString("field"),
            jsapResult.userSpecified("withId"),
            jsapResult.getString("dateFormat"), getString("reference"));
      case SETFIELDVALUE:
        return getFieldHelper().setFieldValue(
            getRequiredString("issue"), getRequiredString("field"), getStringOrNull("value"),
            getStringOrNull("values"), getFileParameter(), getString("field2"),
            getStringOrNull("values2"), jsapResult.userSpecified("appendText"),
            jsapResult.userSpecified("append"), jsapResult.userSpecified("subtract"),
            jsapResult.getString("dateFormat"), suppressNotify());
      case MODIFYFIELDVALUE:
        // This is a check only, requiring findReplace or findReplaceRegex; modifyFieldValue is not
        // handed either value here.
        getRequiredString("findReplace", "findReplaceRegex");
        return getFieldHelper().modifyFieldValue(
            getRequiredString("issue"), getRequiredString("field"),
            getString("field2"), jsapResult.getString("dateFormat"), suppressNotify());
      case COPYFIELDVALUE:
        return getFieldHelper().copyFieldValue(
            getRequiredString("issue").toUpperCase(), getString("toIssue").toUpperCase(),
            getRequiredString("field"), getString("field2"),
            jsapResult.getString("dateFormat"), suppressNotify());
      case ADDLABELS:
        return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"),
            getRequiredString("labels"), true, suppressNotify());
      case REMOVELABELS:
        return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"),
            getRequiredString("labels"), false, suppressNotify());
      case GETATTACHMENT:
          return getAttachmentHelper().getAttachment(getRequiredString("issue"));
      case GETATTACHMENTLIST:
          return getAttachmentHelper().getAttachmentList(getRequiredString("issue"),
              getRegexPattern(), getString("dateFormat"), getInteger("outputFormat"));
      case GETLINKLIST:
          // As in RUNFROMLINKLIST, the boolean tells the helper whether the value is an issue key
          // or jql.
          return getLinkHelper().getLinkList(getRequiredString("issue", "jql"),
              jsapResult.userSpecified("issue"), jsapResult.getInt("limit"), getRegexPattern());
      case ADDWATCHERS:
        return getVoteWatchHelper().addWatchers(getRequiredString("issue"), getString("userId"));
      case REMOVEWATCHERS:
        return getVoteWatchHelper().removeWatchers(getRequiredString("issue"), getString("userId"));
      case GETWATCHERLIST:
        return getVoteWatchHelper().getWatcherList(getRequiredString("issue"));
      case ADDVOTE:
        return getVoteWatchHelper().handleVote(true);
      case REMOVEVOTE:
        return getVoteWatchHelper().handleVote(false);
      case GETVOTERLIST:
        return getVoteWatchHelper().getVoterList(getRequiredString("issue"));
      case LINKISSUE:
        return getLinkHelper().linkIssue(getRequiredString("issue"),
            getRequiredString("toIssue"), getRequiredString("link"));
      case DELETELINK:
        return getLinkHelper().deleteLink(getRequiredString("issue"),
            getRequiredString("toIssue"), getRequiredString("link"));
      case GETLINKTYPELIST:
        return getLinkHelper().getLinkTypeList();
      case GETISSUELIST:
        if (jsapResult.userSpecified("search")) {
          throw new CliClient.ClientException("The search parameter is not valid in "
              + "this context. Use jql instead.");
        } else if (jsapResult.userSpecified("filter")) {
          throw new CliClient.ClientException("The filter parameter is not valid in "
              + "this context. Use jql instead. For instance --jql "
              + "\"filter = 'my filter'\".");
        }
        verifyRequired("jql", "project");
        return getIssueHelper().getIssueList(getJqlParameter(),
            getString("project"), jsapResult.userSpecified("withId"));
      case ADDWORK:
      	return getWorkHelper().addWork(getRequiredString("issue"),
      	    getString("estimate"), getJsapResult().userSpecified("autoAdjust"), suppressNotify());
      case REMOVEWORK:
      	return getWorkHelper().removeWork(getRequiredString("issue"),
      	    getRequiredLong("id"), getString("estimate"),
      	    getJsapResult().userSpecified("autoAdjust"), suppressNotify());
      case UPDATEWORK:
      	return getWorkHelper().updateWork(getRequiredString("issue"),
      	    getRequiredLong("id"), getStringOrNull("estimate"),
      	    getJsapResult().userSpecified("autoAdjust"), suppressNotify());
      case GETWORKLIST:
      	return getWorkHelper().getWorkList(getRequiredString("issue"),
      	    getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
      case GETUSER:
        return getUserHelper().getUser(getStringOrNull("userKey"), getStringOrNull("userId"),
            getStringOrNull("name"));
      case ADDUSER:
        doWebSudoLogin(true);
        return getUserHelper().addUser(getRequiredString("userId"),
            getString("userPassword"), getRequiredString("userEmail"),
        		getString("userFullName"), jsapResult.userSpecified("notify"),
        		jsapResult.userSpecified("preserveCase"), getString("group"),
        		jsapResult.userSpecified("continue"));
      case UPDATEUSER:
        doWebSudoLogin(true);
        // The websudo login runs before the Cloud check, so on Cloud the login happens first and
        // the action is then refused.
        verifyNotCloud();
        return getUserHelper().updateUser(
            getRequiredString("userId", "userKey"), jsapResult.userSpecified("userId"),
            jsapResult.userSpecified("userEmail") ? getString("userEmail") : null,
            jsapResult.userSpecified("userFullName") ? getString("userFullName") : null,
            getString("newUserId"));
      case REMOVEUSER:
        doWebSudoLogin(true);
      	return getUserHelper().removeUser(
            getRequiredString("userId"), jsapResult.userSpecified("continue"));
      case ADDGROUP:
        doWebSudoLogin(true);
      	return getSharedHelper().addGroup(getRequiredString("group"),
      	    jsapResult.userSpecified("preserveCase"), jsapResult.userSpecified("continue"));
      case REMOVEGROUP:
        doWebSudoLogin(true);
      	return getUserHelper().removeGroup(getRequiredString("group"),
      	    getString("defaultGroup"), jsapResult.userSpecified("continue"));
      case ADDUSERTOGROUP:
        doWebSudoLogin(true);
        // The optional debug delay sits between the websudo login and the group change.
        doDebugDelay();
        return getUserHelper().addUserToGroup(getRequiredString("userId"),
            getRequiredString("group"), jsapResult.userSpecified("autoGroup"),
            jsapResult.userSpecified("preserveCase"), jsapResult.userSpecified("continue"));
      case REMOVEUSERFROMGROUP:
        doWebSudoLogin(true);
      	return getUserHelper().removeUserFromGroup(getRequiredString("userId"),
      	    getRequiredString("group"), jsapResult.userSpecified("continue"));
      case UPDATEUSERPROPERTY:
        return getUserPropertyHelper().updateUserProperty();
      case REMOVEUSERPROPERTY:
        return getUserPropertyHelper().removeUserProperty();
      case GETUSERLIST:
      	return getUserHelper().getUserList(jsapResult.userSpecified("includeInactive"),
      	    jsapResult.getInt("limit"), getRegexPattern(), jsapResult.userSpecified("continue"));
      case GETGROUPLIST:
      	return getUserHelper().getGroupList(jsapResult.getInt("limit"), getRegexPattern());
      case GETWORKFLOW:
        return getWorkflowHelper().getWorkflow(
            getRequiredString("workflow", "name"), getString("dateFormat"));
      case IMPORTWORKFLOW:
        return getWorkflowHelper().importWorkflow(getRequiredString("workflow", "name"),
            getString("description"), getRequiredFileParameter());
      case EXPORTWORKFLOW:
        return getWorkflowHelper().exportWorkflow(getRequiredString("workflow", "name"));
      case DELETEWORKFLOW:
        return getWorkflowHelper().deleteWorkflow(
            getRequiredString("workflow", "name"), jsapResult.userSpecified("continue"));
      case GETWORKFLOWLIST:
        return getWorkflowHelper().getWorkflowList(
            getInteger("limit"), getRegexPattern(), getString("dateFormat"));
      case COPYWORKFLOW:
        return getWorkflowHelper().copyWorkflow(
            getRequiredString("workflow"), getRequiredString("name"), getString("description"));
      case ADDTRANSITION:
        return getWorkflowHelper().addTransition(getRequiredString("workflow"),
            getRequiredString("name"), getString("description"),
            getRequiredString("step"), getString("transition"), getString("screen"));
      case ADDTRANSITIONFUNCTION:
        return getWorkflowHelper().addTransitionFunction(getRequiredString("workflow"),
            getRequiredString("step"), getRequiredString("transition"),
            getRequiredString("type"), getRequiredString("functionKey"));
      case CREATEWORKFLOWSCHEME:
        return getWorkflowHelper().createWorkflowScheme(getRequiredString("name"),
            getString("description"), getRequiredString("workflow"));
      case GETWORKFLOWSCHEME:
        return getWorkflowHelper().getWorkflowScheme(getRequiredString("name"));
      case GETWORKFLOWSCHEMELIST:
        // An outputFormat above 1 uses the workflow helper's own listing. Formats 1 and below use
        // the shared configuration list, with a "Projects" column and no second column.
        final int outputFormat = getInteger("outputFormat");
        if (outputFormat > 1) {
          return getWorkflowHelper().getWorkflowSchemeList(
              getInteger("limit"), getRegexPattern(), outputFormat);
        } else {
          return getConfigManagementHelper().getList(TYPE.WORKFLOW_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
        }
      case DELETEWORKFLOWSCHEME:
        // The id takes precedence. The name is required only when no id is given, and it is passed
        // as null when an id is present. For example, --id 10100 deletes by id even if --name is
        // also set.
        final Long id = getLongOrNull("id");
        return getWorkflowHelper().deleteWorkflowScheme(id,
            id != null ? null : getRequiredString("name"), jsapResult.userSpecified("continue"));
      case ASSOCIATEWORKFLOW:
        return getWorkflowHelper().associateWorkflow(
            getRequiredString("name"), getRequiredString("workflowScheme"));
      case GETSCREENLIST:
        // All configuration lists share getList; only the TYPE and the one or two related-column
        // titles differ, and null means no second column.
        return getConfigManagementHelper().getList(TYPE.SCREEN, jsapResult.getInt("limit"), getRegexPattern(), "Screen Schemes", "Workflows");
      case GETSCREENSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.SCREEN_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Issue Type Screen Schemes", null);
      case GETISSUETYPESCREENSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.ISSUE_TYPE_SCREEN_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETISSUETYPESCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.ISSUE_TYPE_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Issue Types", "Projects");
      case GETFIELDCONFIGURATIONSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.FIELD_CONFIGURATION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETFIELDCONFIGURATIONLIST:
        return getConfigManagementHelper().getList(TYPE.FIELD_CONFIGURATION, jsapResult.getInt("limit"), getRegexPattern(), "Field Configuration Schemes", null);
      case GETNOTIFICATIONSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.NOTIFICATION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETISSUESECURITYSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.ISSUE_SECURITY_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case RUNFROMSCREENLIST:
        runFromSetUp();
        // The last argument names the replacement key for each listed entity: "scheme" for scheme
        // types, "screen" for screens, and "fieldConfiguration" for field configurations.
        return getConfigManagementHelper().runFromList(TYPE.SCREEN,jsapResult.getInt("limit"), getRegexPattern(), "screen");
      case RUNFROMSCREENSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.SCREEN_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMISSUETYPESCREENSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.ISSUE_TYPE_SCREEN_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMISSUETYPESCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.ISSUE_TYPE_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMFIELDCONFIGURATIONSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.FIELD_CONFIGURATION_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMFIELDCONFIGURATIONLIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.FIELD_CONFIGURATION,jsapResult.getInt("limit"), getRegexPattern(), "fieldConfiguration");
      case RUNFROMNOTIFICATIONSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.NOTIFICATION_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMISSUESECURITYSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.ISSUE_SECURITY_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case DELETESCREEN:
        // The id comes from jsapResult.getLong. Only DELETEFIELDCONFIGURATION passes true as the
        // last argument; every other entity type passes false.
        return getConfigManagementHelper().deleteEntity(TYPE.SCREEN, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETESCREENSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.SCREEN_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEISSUETYPESCREENSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.ISSUE_TYPE_SCREEN_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEISSUETYPESCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.ISSUE_TYPE_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEFIELDCONFIGURATION:
        return getConfigManagementHelper().deleteEntity(TYPE.FIELD_CONFIGURATION, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), true);
      case DELETEFIELDCONFIGURATIONSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.FIELD_CONFIGURATION_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETENOTIFICATIONSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.NOTIFICATION_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEISSUESECURITYSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.ISSUE_SECURITY_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case ADDREMOTELINK:
        return getRemoteLinkHelper().addRemoteLink(getRequiredString("issue"),
            getRequiredString("name", "link"), getString("link"),
            getString("url"), getString("toIssue"),
            getStringOrNull("reverseLink"), getTargetServerParameter(), null);
      case REMOVEREMOTELINK:
        return getRemoteLinkHelper().removeRemoteLink(getRequiredString("issue"),
            getRequiredString("name"));
      case GETREMOTELINKLIST:
        return getRemoteLinkHelper().getRemoteLinkList(
            getRequiredString("issue"), getString("link"), getInteger("outputFormat"),
            getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"));
      case ADDSPACELINK:
        // Space links are Cloud-only, while adding and removing application links below is refused
        // on Cloud.
        verifyCloud();
        return getProjectHelper().addSpaceLink(getRequiredString("project"),
            getString("name"), hasOption("autoCreateSpace"));
      case REMOVESPACELINK:
        verifyCloud();
        return getProjectHelper().removeSpaceLink(getString("project"));
      case GETAPPLICATIONLINKLIST:
        return getApplicationLinksRequestHelper().getApplicationLinkList(getString("type"),
            getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
      case RUNFROMAPPLICATIONLINKLIST:
        // Unlike the other run-from actions, this one goes straight to its helper without calling
        // runFromSetUp.
        return getApplicationLinksRequestHelper().runFromApplicationLinkList(
            getString("type"), getInteger("limit"), getRegexPattern());
      case ADDAPPLICATIONLINK:
        verifyNotCloud();
        return getApplicationLinksRequestHelper().addApplicationLink(
            getRequiredString("url"), getString("name"), jsapResult.userSpecified("continue"));
      case REMOVEAPPLICATIONLINK:
        verifyNotCloud();
        return getApplicationLinksRequestHelper().removeApplicationLink(
        		getRequiredString("name", "url"), jsapResult.userSpecified("continue"));
      case GETAPPLICATIONLINK:
        return getApplicationLinksRequestHelper().getApplicationLink(
        		getRequiredString("name", "url"));
      case EXPORTSITE:
        return getExportHelper().exportSite(getFileParameter(), jsapResult.userSpecified("exportAttachments"));
      case RESTOREEXPORT:
        return getExportHelper().restoreExport();
      case EXPORTDATA:
        return getExportHelper().exportData();
      case IMPORT:
        verifyRequired("value", "file");
        // The value or file option is checked here. The log file comes from getOptionValue, so it
        // stays null when the option is not given.
        return getImportHelper().importData(getStringOrNull("value"), getFileParameter(), getOptionValue("logFile"), jsapResult.userSpecified("quiet"));
      case GETPRIORITYLIST:
        return getPriorityHelper().getPriorityList(getRegexPattern());
      case GETPRIORITYSCHEMELIST:
        // Every priority-scheme action first refuses Cloud and then checks the server release
        // against 7.7. The Cloud check comes first, so on Cloud the release is never compared.
        verifyNotCloud();
        verify77();
        return getPrioritySchemeHelper().getPrioritySchemeList(getInteger("limit"), getRegexPattern());
      case GETPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        verifyRequired("priorityScheme", "name", "id");
        // The scheme is named by the priorityScheme option, falling back to name.
        return getPrioritySchemeHelper().getPriorityScheme(getStringWithAlternate("priorityScheme", "name"));
      case CREATEPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        // Create passes null for both id and the scheme-key argument, with true meaning create.
        // Update below passes false and sends every value as nullable so unspecified options reach
        // the helper as null.
        return getPrioritySchemeHelper().createOrUpdatePriorityScheme(
            null, null, getRequiredString("priorityScheme", "name"), getStringOrNull("description"),
            getRequiredString("priorities"), getStringOrNull("defaultPriority"), true);
      case UPDATEPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        verifyRequired("priorityScheme", "name", "id");
        return getPrioritySchemeHelper().createOrUpdatePriorityScheme(
            getLongOrNull("id"), getStringOrNull("priorityScheme"), getStringOrNull("name"), getStringOrNull("description"),
            getStringOrNull("priorities"), getStringOrNull("defaultPriority"), false);
      case DELETEPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        verifyRequired("priorityScheme", "name", "id");
        // The scheme is identified by id or by the priorityScheme option, and the helper receives
        // both values.
        return getPrioritySchemeHelper().deletePriorityScheme(
            getLongOrNull("id"), getStringOrNull("priorityScheme"), jsapResult.userSpecified("continue"));
      case GETPERMISSIONLIST:
        return getPermissionHelper().getPermissionList(getRegexPattern());
      case RUNFROMPERMISSIONSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.PERMISSION_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case GETPERMISSIONSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.PERMISSION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETPERMISSIONSCHEME:
        verifyRequired("permissionScheme", "name", "id");
        // Name and permissionScheme are both passed, each null when absent.
        return getPermissionHelper().getPermissionScheme(
            getStringOrNull("name"), getStringOrNull("permissionScheme"));
      case CREATEPERMISSIONSCHEME:
        verifyRequired("permissionScheme", "name");
        return getPermissionHelper().createPermissionScheme(getStringOrNull("name"),
            getStringOrNull("permissionScheme"), getStringOrNull("description"));
      case DELETEPERMISSIONSCHEME:
        verifyRequired("permissionScheme", "name", "id");
        return getPermissionHelper().deletePermissionScheme(getLongOrNull("id"),
            getStringOrNull("permissionScheme"), jsapResult.userSpecified("continue"));
      case UPDATEPERMISSIONSCHEME:
        verifyRequired("permissionScheme", "name", "id");
        return getPermissionHelper().updatePermissionScheme(getLongOrNull("id"),
            getStringOrNull("name"), getStringOrNull("permissionScheme"),
            getStringOrNull("description"));
      // Actions with no case here produce an empty string rather than an error.
      default:
        return "";
    }
  }

  /**
   * Throws for Cloud connections, ending the action before any helper runs.
   */
  public void verifyNotCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
    if (isCloud()) {
      throw new CliClient.ClientException("Action not available for Cloud.");
    }
  }

  /**
   * Throws unless the connection is Cloud; this is used by the space-link actions.
   */
  public void verifyCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
    if (!isCloud()) {
      throw new CliClient.ClientException("Action not available for Server.");
    }
  }

  /**
   * Applies the 7.7 release check to the current action, with "for this action" used as message
   * text.
   */
  protected void verify77() throws CliClient.ClientException, CliClient.RemoteRestException {
    validateJiraRelease("7.7", true, "for this action");
  }

  /**
   * Returns false on Cloud. The && short-circuits, so getRemoteServerInfo is not called for Cloud
   * connections, and only on Server is the reported version compared with 7.7.
   */
  public boolean includePriorityScheme() throws CliClient.ClientException, CliClient.RemoteRestException {
    return !isCloud() && checkJiraRelease("7.7", getRemoteServerInfo(false).getVersion());
  }

  /**
   * Pauses for the number of milliseconds given by the debugDelay option, if set.
   */
  protected void doDebugDelay() {
    // The raw option value is printed with the current time in milliseconds before the pause. The
    // 0 handed to CliUtils.getInteger is the fallback used when converting the option text to a
    // number.
    if (getOptionValue("debugDelay") != null) {
      getOut().println("delay: " + getOptionValue("debugDelay") + " at " + System.currentTimeMillis());
      CliUtils.sleep(CliUtils.getInteger(getOptionValue("debugDelay"), 0));
    }
  }
}

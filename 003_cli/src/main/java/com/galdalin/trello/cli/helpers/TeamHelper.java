package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;
import com.galdalin.trello.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Creates, removes, looks up and lists Trello teams (organizations) visible to the authenticated
 * member.
 */
public class TeamHelper extends Helper {

  public TeamHelper(TrelloClient client) {
    super(client);
  }


  /**
   * Return team id for name or validate id exists.
   * <p>
   *   All exit paths throw an exception if no team id found.
   * </p>
   * @param team Name or id for team to find.
   * @return string with team id
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  protected String getTeamId (final String team)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    if (!isId(team)) {
      // Not an id - look up by exact name, fetching 2 to detect duplicates
      List<RemoteTeam> teamList = getTeamListInternal(2, Pattern.compile(team, Pattern.LITERAL));
      // Pattern.LITERAL makes regex characters in the name match as plain text. The match is
      // against the whole name or the whole display name, so either one counts as a hit.
      if (teamList.size() > 1) {
        throw new CliClient.ClientException("More than one team with name "
            + CliUtils.quoteString(team) + " found. Use the team id to uniquely identify the team.");
      }
      if (teamList.size() == 0) {
        throw new CliClient.ClientException("Team not found with name "
            + CliUtils.quoteString(team) + ".");
      }
      return teamList.get(0).getId();
    }
    return team;
  }


  /**
   * Add team to Trello.
   *
   * @param name Name of team to add
   * @param description Description of team to add
   * @param displayName Display name of team to add
   * @param url URL of team to add
   * @return Message for team added.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String addTeam(String name, String description, String displayName, String url)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    RemoteTeam remoteTeam = addTeamInternal(name, description, displayName, url);
    return "Team " + CliUtils.quoteString(name) + " added with name "
        + CliUtils.quoteString(remoteTeam.getName()) + " and id " + remoteTeam.getId() + ".";
  }

  /**
   * Add team to Trello.
   *
   * @param name Name of team to add
   * @param description Description of team to add
   * @param displayName Display name of team to add, defaults to name if blank
   * @param url URL of team to add
   * @return RemoteTeam object for new team
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public RemoteTeam addTeamInternal(String name, String description, String displayName,
      String url) throws CliClient.ClientException, CliClient.RemoteRestException {

    JSONObject jobj = getStandardPostJson();
    jobj.put("name", name);
    jobj.put("desc", description);
    // The display name falls back to the name when blank, so the request never sends an empty
    // display name.
    jobj.put("displayName", StringUtils.isBlank(displayName) ? name : displayName);
    jobj.put("website", url);

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
    requestHelper.setPostData(jobj);
    requestHelper.makeRequest("/organizations");
    RemoteTeam remoteTeam = new RemoteTeam(requestHelper.getResponseJson());

    // The new team's name and id become replacement values, so later action lines can refer to the
    // team just created.
    client.getReplaceMap().put("team", remoteTeam.getName());
    client.getReplaceMap().put("teamId", remoteTeam.getId());

    return remoteTeam;
  }



  /**
   * Remove team from Trello.
   *
   * @param team Team or id to remove.
   * @param continueOnError Print a message instead of throwing an exception if team not found.
   * @return String with message that the team was removed.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String removeTeam(String team, boolean continueOnError) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    try {
      requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
      requestHelper.setParameters(getStandardParameterMap());
      // The identifier is sent encoded, as given, without being resolved through getTeamId. With
      // continueOnError, not-found is only printed and the removal message is still returned.
      requestHelper.makeRequest("/organizations/" + CliUtils.encode(team));
    } catch (CliClient.RemoteResourceNotFoundException rnf) {
      String message = "Team not found with name " + CliUtils.quoteString(team) + ".";
      if (continueOnError) {
        client.getOut().println(message + " Ignore.");
      } else {
        throw new CliClient.ClientException(message);
      }
    }
    return "Team " + CliUtils.quoteString(team) + " removed.";
  }





  /**
   * Return the specified team as a display string.
   *
   * @param identifier Team name or id
   * @return Display string for team.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String getTeam(String identifier) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    RemoteTeam remoteTeam = getTeamInternal(identifier);

    StringBuilder res = new StringBuilder();
    remoteTeam.appendFormattedOutput(res);

    return client.standardFinishNew("Team information", res);
  }

  
  /**
   * Get remote team.
   *
   * @param identifier Team name or id
   * @return Remote team.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public RemoteTeam getTeamInternal(String identifier) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    boolean isId = isId(identifier);
    // Names are resolved to an id first, and that resolution throws when a name is ambiguous or
    // missing.
    String teamId = isId ? identifier : getTeamId(identifier);

    Map<String, String> params = getStandardParameterMap();
    params.put("fields", "name,displayName,desc,url,website,prefs");

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    try {
      requestHelper.setParameters(params);
      requestHelper.makeRequest("/organizations/" + teamId);
    } catch (CliClient.RemoteResourceNotFoundException rnf) {
      throw new CliClient.ClientException("Team not found with id " +
          CliUtils.quoteString(teamId) + ".");
    }
    return new RemoteTeam(requestHelper.getResponseJson());
  }




  /**
   * Return list of teams.
   *
   * @param max Max number of ids to fetch - maximum allowed.
   * @param namePattern Pattern to match for team names or null for no match
   * @return List of found teams.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String getTeamList(int max, Pattern namePattern) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    List<RemoteTeam> teamList = getTeamListInternal(max, namePattern);

    StringBuilder results = new StringBuilder();
    if (! client.isExistingFileWithAppend()) {
      // Only add header if not writing to existing file - so it will be added once.
      RemoteTeam.appendCsvHeader(results);
      results.append("\n");
    }

    for (RemoteTeam remoteTeam : teamList) {
      remoteTeam.appendCsv(results);
      results.append("\n");
    }

    String message = teamList.size() + " teams in list";
    return client.standardFinishNew(message, teamList.size() > 0, results);
  }

  /**
   * Return list of teams.
   *
   * @param max Max number of ids to fetch - maximum allowed.
   * @param namePattern Pattern to match for team names (or display names)
   * @return List of found teams.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public List<RemoteTeam> getTeamListInternal(int max, Pattern namePattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    requestHelper.setParameters(getStandardParameterMap());
    // Only teams of the authenticated member are listed, so teams the user cannot see are never
    // found by name.
    requestHelper.makeRequest("/members/me/organizations");
    List<RemoteTeam> result = new ArrayList<>();
    JSONArray jarray = requestHelper.getResponseJsonArray();
    for (Object jobj : jarray) {
      if (jobj instanceof JSONObject) {
        RemoteTeam remoteTeam = new RemoteTeam((JSONObject) jobj);
        // A team is kept if its name or its display name fully matches the pattern.
        if (namePattern == null || namePattern.matcher(remoteTeam.getName()).matches() ||
            namePattern.matcher(remoteTeam.getDisplayName()).matches()) {
          result.add(remoteTeam);
        }
      }
      // This is the same cap as for members, checked after each element. getTeamId relies on it
      // with max 2 to detect duplicates.
      if (result.size() >= max) {
        break;
      }
    }
    return result;
  }



  /**
   * Iterate list of remote teams generating lines from the runFrom.
   *
   * @param max Max number of ids to fetch - maximum allowed.
   * @param namePattern Pattern to match for team names or null for no match
   * @return Status to return to caller.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String runFromTeamList(int max, Pattern namePattern) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    TrackingCounts actionCounts = new TrackingCounts();
    List<String> commandLines = client.getRunFromLineList();
    boolean isQuiet = client.getJsapResult().userSpecified("quiet");
    boolean isSimulate = client.getJsapResult().userSpecified("simulate");
    boolean continueOnError = client.getJsapResult().userSpecified("continue");

    List<RemoteTeam> remoteTeamsList = getTeamListInternal(max, namePattern);

    // Set replacement values for each team and run the action lines
    for (RemoteTeam remoteTeam : remoteTeamsList) {
      // This check runs before each team. After a failure without continue, the current team's
      // lines finish and the rest are skipped.
      if (!actionCounts.noBad() && !continueOnError) {
        break;
      }
      client.getReplaceMap().put("team", remoteTeam.getName());
      client.getReplaceMap().put("teamId", remoteTeam.getId());
      for (String actionLine : commandLines) {
        actionLine = client.findReplace(actionLine);
        if (client.isActionLine(actionLine, isQuiet)) {
          actionLine = client.updateLineWithCommon(actionLine);
          // Replacement is repeated so that variables added by the common parameters are resolved
          // too.
          if (client.doSingleRunLine(client.findReplace(actionLine), isQuiet, isSimulate)) {
            actionCounts.addGood();
          } else {
            actionCounts.addBad();
          }
        }
      }
    }
    return client.getRunActionCompletionMessage(actionCounts, isQuiet);
  }

}

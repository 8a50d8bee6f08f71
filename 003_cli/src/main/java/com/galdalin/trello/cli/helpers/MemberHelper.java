package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;
import com.galdalin.trello.cli.objects.RemoteBoard;
import com.galdalin.trello.cli.objects.RemoteMember;
import com.galdalin.trello.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Adds, removes, looks up and lists members of a Trello team or board. Wherever both a team and a
 * board are given, the team is used and the board is ignored.
 */
public class MemberHelper extends Helper {

  public MemberHelper(TrelloClient client) {
    super(client);
  }

  /**
   * Add members to team or board from comma separated list.
   *
   * @param team Team or team id (Optional - null to add member to board).
   * @param board Board or board id (Optional - null to add member to team)
   * @param members Comma separated list of email addresses.
   * @param type Member type to assign for new members, if not contained in csv. Valid values on Team:
   *     "normal" or "admin"; Valid values on Board "normal", "admin", or "observer". Defaults to "normal".
   * @return Standard message for action added.
   */
  public String addMembers (String team, String board, String members, String type)
      throws CliClient.ClientException,
      CliClient.RemoteRestException {

    // A non-blank team selects the team path, and then the board argument is never resolved. A
    // blank team always resolves the board, so the board must then name an existing board.
    boolean doTeam = StringUtils.isNotBlank(team);
    RemoteMember.TYPE mtype = RemoteMember.TYPE.getType(type, doTeam);

    RemoteTeam rteam = doTeam ? client.getTeamHelper().getTeamInternal(team) : null;
    RemoteBoard rboard = doTeam ? null : client.getBoardHelper().getBoardInternal(board);
    List<RemoteMember> memberList = getList(members);
    TrackingCounts actionCounts = addMembers(rteam, rboard, memberList, mtype);

    // The message is built before the check so the thrown exception carries both the failed and
    // the added counts, for example "2 members not added. 3 members added to team 'x'."
    String message = (actionCounts.getBadCount() == 0) ? "" : actionCounts.getBadCount()
        + " members not added. ";
    message += actionCounts.getGoodCount() + " members added to " + (doTeam ? "team " : "board ")
            + CliUtils.quoteString(doTeam ? rteam.getName() : rboard.getName()) + ".";

    if (actionCounts.getBadCount() > 0) {
      throw new CliClient.ClientException(message);
    }
    return message;
  }


  /**
   * Add members to team or board.
   *
   * @param team Team (Optional - null to add member to board).
   * @param board Board (Optional - null to add member to team)
   * @param members List of RemoteMember to add.
   * @param type Member type to assign for new members, if not contained in members list.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public TrackingCounts addMembers (RemoteTeam team, RemoteBoard board, List<RemoteMember> members,
      RemoteMember.TYPE type) throws CliClient.ClientException, CliClient.RemoteRestException {

    TrackingCounts actionCounts = new TrackingCounts();
    // Quiet only suppresses the per-member lines. The counts are still returned to the caller.
    boolean isQuiet = client.getJsapResult().userSpecified("quiet");

    for (RemoteMember member : members) {
      String message = addMember(actionCounts, team, board, member, type);
      if (!isQuiet) {
        client.getOut().println(message);
      }
    }
    return actionCounts;
  }

  /**
   * Add a single member to team or board.
   *
   * @param actionCounts Object to track members added and not added.
   * @param team Team (Optional - null to add member to board).
   * @param board Board (Optional - null to add member to team)
   * @param member RemoteMember to add.
   * @param type Member type to assign for new members, if not contained in members list.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String addMember (TrackingCounts actionCounts, RemoteTeam team, RemoteBoard board,
      RemoteMember member, RemoteMember.TYPE type) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    // Team ids go to /organizations and board ids go to /boards. Both end in /members, with the
    // member id appended below when it is known.
    String rest = ((team != null) ? "/organizations/" + team.getId() : "/boards/" + board.getId())
        + "/members";

    JSONObject jobj = getStandardPostJson();
    // A known id takes precedence over email. It targets the member resource directly, and a type
    // carried on the member replaces the default type. The email path posts to the collection and
    // always uses the passed type.
    if (member.getId() != null) {
      rest += "/" + member.getId();
      jobj.put("idMember", member.getId());
      if (member.getType() != null) {
        type = member.getType();
      }
    } else if (member.getEmail() != null) {
      jobj.put("email", member.getEmail());
    } else {
      throw new CliClient.ClientException("Unable to add member due to missing information.");
    }

    jobj.put("fullName", member.getName());
    // The type is sent for every member, so the type parameter must not be null.
    jobj.put("type", type.toString());

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
    requestHelper.setPostData(jobj);
    String message;
    try {
      requestHelper.makeRequest(rest);
      actionCounts.addGood();
      message = member.getName() + " added to " + (team != null ? "team " : "board ")
          + CliUtils.quoteString(team != null ? team.getName() : board.getName()) + ".";
    } catch (CliClient.RemoteDisallowedException rde) {
      // Disallowed responses are told apart only by their text. "Not enough admins" counts as a
      // failure, and any other disallowed response is counted as "other" and reported as already a
      // member.
      if (requestHelper.getResponseData().startsWith("Not enough admins")) {
        actionCounts.addBad();
        message = "Unexpected response data from Trello: Not enough admins.";
      } else {
        actionCounts.addOther();
        // Email-only members may have no name, so the email is used in the message instead.
        message = (member.getName() != null ? member.getName() : member.getEmail())
            + " is already a member.";
      }
    }
    return message;
  }

  /**
   * Remove members from team/board.
   *
   * @param teamName Team name or id. Null if removing members from a board.
   * @param boardName Board name or id. Null if removing members from a team.
   * @param members Members as comma separated list of member names.
   * @param continueOnError Don't throw exception if error encountered.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String removeMembers (String teamName, String boardName, String members,
      boolean continueOnError) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    boolean doTeam = StringUtils.isNotBlank(teamName);
    RemoteTeam team = doTeam ? client.getTeamHelper().getTeamInternal(teamName) : null;
    RemoteBoard board = doTeam ? null : client.getBoardHelper().getBoardInternal(boardName);
    List<RemoteMember> memberList = getList(members);

    TrackingCounts actionCounts = removeMembers(team, board, memberList, continueOnError);
    String message = (actionCounts.getBadCount() == 0) ? "" : actionCounts.getBadCount()
        + " members not removed. ";
    message += actionCounts.getGoodCount() + " members removed from "
        + (doTeam ? "team " : "board ")
        + CliUtils.quoteString(doTeam ? team.getName() : board.getName()) + ".";
    if (actionCounts.getOtherCount() > 0) {
      message += " " + actionCounts.getOtherCount() + " entries were not members.";
    }
    if (actionCounts.getBadCount() > 0) {
      throw new CliClient.ClientException(message);
    }
    return message;
  }

  /**
   * Remove members from team/board.
   *
   * @param team Team or null if removing board members
   * @param board Board or null if removing team members
   * @param members List of RemoteMember with at least e-mail addresses available.
   * @param continueOnError Don't throw exception if error encountered.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public TrackingCounts removeMembers (RemoteTeam team, RemoteBoard board,
                                       List<RemoteMember> members, boolean continueOnError)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    TrackingCounts actionCounts = new TrackingCounts();
    boolean isQuiet = client.getJsapResult().userSpecified("quiet");

    // The current members are fetched once, with no cap, so each requested member can be checked
    // locally instead of by one request per member.
    List<RemoteMember> listPresent = getMemberListInternal(team, board, Integer.MAX_VALUE, null);

    for (RemoteMember member : members) {
      // The lookup is by email and passes false, so a remote error gives null here rather than an
      // exception. That null is then treated as not found.
      RemoteMember foundMember = getMember(member.getEmail(), false);
      if (foundMember != null && RemoteMember.findByNameOrId(foundMember.getId(), listPresent)
          == null) {
        // The message is suppressed only when both quiet and continue are set. Without continue,
        // the missing member counts as a failure and is always reported.
        if (! isQuiet || ! continueOnError) {
          client.getOut().println(member.getEmail() + " is not a member. "
              + (continueOnError ? "Ignore." : ""));
        }
        //  Not memeber - indicate not found.
        foundMember = null;
      }

      if (foundMember != null) {
        member = foundMember;
      } else {
        // With continueOnError, a missing member is counted as "other" and reported as "not
        // members". Otherwise it is counted as bad, which makes the caller throw.
        if (continueOnError) {
          actionCounts.addOther();
        } else {
          actionCounts.addBad();
        }
        continue;
      }
      // One failed removal is counted and printed, even when quiet, and the loop goes on to the
      // next member whatever continueOnError says.
      try {
        String removeMessage = removeMember(team, board, member);
        if (!isQuiet) {
          client.getOut().println(removeMessage);
        }
        actionCounts.addGood();
      } catch (CliClient.RemoteRestException | CliClient.ClientException e) {
        actionCounts.addBad();
        client.getOut().println(e.getMessage());
      }
    }
    return actionCounts;
  }

  /**
   * Remove a single member from team/board.
   *
   * @param team Team or null if removing from board
   * @param board Board or null if removing from team
   * @param member RemoteMember with at least id available.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String removeMember (RemoteTeam team, RemoteBoard board, RemoteMember member)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    // An empty standard body is still set, so the DELETE does not reuse post data left on the
    // shared request helper.
    JSONObject jobj = getStandardPostJson();

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
    requestHelper.setPostData(jobj);
    requestHelper.makeRequest(((team != null) ? "/organizations/" + team.getId()
        : "/boards/" + board.getId()) + "/members/" + member.getId());
    return member.getName() + " removed from " + (team != null ? "team " : "board ")
        + CliUtils.quoteString(team != null ? team.getName() : board.getName())
        + ". Member id was " + member.getId() + ".";
  }


  /**
   * Return the specified member as a display string.
   *
   * @param identifier Member name or id
   * @return Display string for member.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String getMember(String identifier) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    RemoteMember remoteMember = getMember(identifier, true);

    StringBuilder res = new StringBuilder();
    remoteMember.appendFormattedOutput(res);

    return client.standardFinishNew("Member information", res);
  }


  /**
   * Get information on remote member.
   *
   * @param identifier Member name or id.
   * @param throwExceptions Throw exceptions on error. False to just return null.
   * @return Member or null if not found and not throwing exceptions.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public RemoteMember getMember(String identifier, boolean throwExceptions)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    Map<String, String> params = getStandardParameterMap();
    params.put("fields", "email,bio,bioData,confirmed,fullName,initials,memberType,status,"
        + "url,username");

    RemoteMember remoteMember = null;
    try {
      DefaultRequestHelper requestHelper = client.getRequestHelper();
      requestHelper.setParameters(params);
      requestHelper.makeRequest("/members/" + identifier);
      remoteMember = new RemoteMember(requestHelper.getResponseJson());
    } catch (CliClient.RemoteRestException rre) {
      if (throwExceptions) {
        throw rre;
      }
    }
    return remoteMember;
  }



  /**
   * Return list of members on team or board.
   *
   * @param team Team name or id or null
   * @param board Board name or id or null
   * @param max Max number of ids to fetch - maximum allowed.
   * @param namePattern Pattern to match for member names or null for no match
   * @return Standard message with the member list as csv. Team is used if set, otherwise board.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String getMemberList(String team, String board, int max, Pattern namePattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    RemoteTeam rteam = StringUtils.isBlank(team) ? null : client.getTeamHelper()
        .getTeamInternal(team);
    RemoteBoard rboard = StringUtils.isBlank(board) ? null : client.getBoardHelper()
        .getBoardInternal(board);
    List<RemoteMember> memberList = getMemberListInternal(rteam, rboard, max, namePattern);

    StringBuilder results = new StringBuilder();
    if (!client.isExistingFileWithAppend()) {
      // Only add header if not writing to existing file - so it will be added once.
      RemoteMember.appendCsvHeader(results);
      results.append("\n");
    }
    for (RemoteMember remoteMember : memberList) {
      remoteMember.appendCsv(results);
      results.append("\n");
    }
    String message = memberList.size() + " members in list";
    return client.standardFinishNew(message, memberList.size() > 0, results);
  }


  /**
   * Get list of members on team or board.
   *
   * @param team Team or null if not searching by team
   * @param board Board or null if not searching by board.
   * @param max Max number of ids to fetch - maximum allowed.
   * @param namePattern Pattern to match for member names or null for no match
   * @return List of found members sorted by name. Team is used if set, otherwise board.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public List<RemoteMember> getMemberListInternal(RemoteTeam team, RemoteBoard board, int max,
      Pattern namePattern) throws CliClient.ClientException, CliClient.RemoteRestException {

    Map<String, String> params = getStandardParameterMap();
    params.put("fields", "email,bio,bioData,confirmed,fullName,initials,memberType,status,"
        + "url,username");
    DefaultRequestHelper requestHelper = client.getRequestHelper();
    requestHelper.setParameters(params);
    // The team takes precedence, and the board is used only when the team is null.
    requestHelper.makeRequest(((team != null) ? "/organizations/" + team.getId()
        : "/boards/" + board.getId()) + "/members");
    List<RemoteMember> result = new ArrayList<>();
    JSONArray jarray = requestHelper.getResponseJsonArray();
    for (Object jobj : jarray) {
      if (jobj instanceof JSONObject) {
        RemoteMember remoteMember = new RemoteMember((JSONObject) jobj);
        if (namePattern == null || namePattern.matcher(remoteMember.getName()).matches()) {
          result.add(remoteMember);
        }
      }
      // The cap is checked after every array element, including ones that are not objects. The
      // list therefore holds at most max members, taken in server order.
      if (result.size() >= max) {
        break;
      }
    }

    // Sorting happens after the cap. With max 2 and five members, the first two returned by Trello
    // are kept and then ordered by name.
    Collections.sort(result, new Comparator<RemoteMember>() {
      @Override
      public int compare(RemoteMember p1, RemoteMember p2) {
        return p1.getName().compareTo(p2.getName());
      }
    });

    return result;
  }


  /**
   * Iterate list of remote members generating lines from the runFrom.
   *
   * @param team Team or id to iterate over
   * @param board Board or id to iterate over.
   * @param max Max number of ids to fetch - maximum allowed.
   * @param namePattern Pattern to match for member names or null for no match
   * @return Status to return to caller.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public String runFromMemberList(String team, String board, int max, Pattern namePattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    TrackingCounts actionCounts = new TrackingCounts();
    List<String> commandLines = client.getRunFromLineList();
    boolean isQuiet = client.getJsapResult().userSpecified("quiet");
    boolean isSimulate = client.getJsapResult().userSpecified("simulate");
    boolean continueOnError = client.getJsapResult().userSpecified("continue");

    RemoteTeam rteam = StringUtils.isBlank(team) ? null : client.getTeamHelper()
        .getTeamInternal(team);
    RemoteBoard rboard = StringUtils.isBlank(board) ? null : client.getBoardHelper()
        .getBoardInternal(board);
    List<RemoteMember> memberList = getMemberListInternal(rteam, rboard, max, namePattern);

    // Set replacement values for each member and run the action lines
    for (RemoteMember remoteMember : memberList) {
      // This check runs before each member. Once a line fails without continue, the current
      // member's lines still finish, but no further member is processed.
      if (!actionCounts.noBad() && !continueOnError) {
        break;
      }
      // These replacement values stay in the map after the loop and keep the last member's values.
      client.getReplaceMap().put("member", remoteMember.getName());
      client.getReplaceMap().put("memberId", remoteMember.getId());
      for (String actionLine : commandLines) {
        actionLine = client.findReplace(actionLine);
        if (client.isActionLine(actionLine, isQuiet)) {
          actionLine = client.updateLineWithCommon(actionLine);
          // Replacement runs again after the common parameters are added, so variables those
          // parameters bring in are also resolved.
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




  /**
   * Get list of remote members for adding or removing. Either by name, if name is an id or has no
   * e-mail address, or email:name if not.
   *
   * @param names Comma separated list of member id, name or email:name.
   * @return List of RemoteMember objects.
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  public List<RemoteMember> getList(String names) throws CliClient.ClientException,
      CliClient.RemoteRestException {

    List<RemoteMember> memberList = new ArrayList<>();

    for (String name : CsvUtilities.csvDataAsListWithSingleQuote(names)) {
      RemoteMember remoteMember = null;
      // Ids and entries without "@" are first tried as existing members. Entries with "@", and
      // lookups that fail, fall through to the split below.
      if (TrelloClient.isId(name) || ! name.contains("@")) {
        remoteMember = getMember(name, false);
      }

      if (remoteMember == null) {
        String[] split = name.split(":");
        // An entry made only of colons splits to an empty array, and such an entry is skipped.
        if (split.length > 0) {
          String split0 = split[0].trim();
          String userName = split.length > 1 ? split[1].trim() : split0;
          remoteMember = new RemoteMember(split0, userName);
        }
      }
      if (remoteMember != null) {
        memberList.add(remoteMember);
      }
    }
    return memberList;
  }

}

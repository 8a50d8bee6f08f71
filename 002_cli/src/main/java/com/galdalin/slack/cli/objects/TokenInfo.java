/*
 * Adds to ServerInfo the team, team id, user and user id of a Slack token; setters fill them, and
 * appendFormattedOutput writes them after the inherited lines.
 */
package com.galdalin.slack.cli.objects;

import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.ServerInfo;

/**
 * Server information for a Slack token: the team and user that auth.test reports for it.
 */
public class TokenInfo extends ServerInfo {
    /**
     * All four fields start as empty strings rather than null until a setter is called.
     */
    protected String team = "";
    protected String teamId = "";
    protected String user = "";
    protected String userId = "";

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        // The inherited lines come first, then Team, Team id, User and User id in that order.
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Team", team);
        PrettyUtils.appendLine(builder, "Team id", teamId);
        PrettyUtils.appendLine(builder, "User", user);
        PrettyUtils.appendLine(builder, "User id", userId);
    }
}

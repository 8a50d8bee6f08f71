package org.ellaria.stubs;

/**
 * Stand-in: starts one of the stand-in servers on 127.0.0.1, for trying the clients on this
 * machine. Usage: NAME PORT [TOKEN], where NAME is slack or trello, or jira PORT [VERSION].
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: slack|trello PORT [TOKEN] or jira PORT [VERSION]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[1]);
        String token = args.length > 2 ? args[2] : null;
        StandInServer server;
        if (args[0].equals("slack")) {
            server = new SlackStandIn(port, token == null ? SlackStandIn.DEFAULT_TOKEN : token);
        } else if (args[0].equals("jira")) {
            server = new JiraStandIn(port, token == null ? JiraStandIn.DEFAULT_VERSION : token);
        } else if (args[0].equals("trello")) {
            server = new TrelloStandIn(port, token == null ? TrelloStandIn.DEFAULT_TOKEN : token);
        } else {
            System.err.println("Unknown stand-in: " + args[0]);
            System.exit(2);
            return;
        }
        System.out.println(args[0] + " stand-in listening on " + server.getUrl());
    }
}

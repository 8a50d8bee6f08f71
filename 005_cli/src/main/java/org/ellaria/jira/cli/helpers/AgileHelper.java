package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.AgileBoard;
import org.ellaria.jira.cli.objects.AgileLegacyBoard;
import org.ellaria.jira.cli.objects.RemoteFilter;
import org.ellaria.jira.cli.objects.RemoteProject;

/**
 * The client that understands all the methods in the swift Jira command line
 * interface for agile operations.
 */
public class AgileHelper extends JiraHelper {
    protected AgileRemoteHelper agileRemoteHelper;
    protected AgileLegacyRemoteHelper agileLegacyRemoteHelper;

    /**
     * Constructor
     *
     * @param client Main client
     */
    public AgileHelper(JiraClient client) {
        super(client);
    }

    /**
     * Returns the Agile REST helper
     *
     * @return  Instance of <code>AgileRemoteHelper</code>
     */
    public AgileRemoteHelper getAgileRemoteHelper() {
        // Created on first call and reused by later calls on this helper, so every caller shares
        // one instance.
        if (agileRemoteHelper == null) {
            agileRemoteHelper = new AgileRemoteHelper(client);
        }

        return agileRemoteHelper;
    }

    /**
     * Returns the Agile legacy REST helper
     *
     * @return  Instance of <code>AgileLegacyRemoteHelper</code>
     */
    public AgileLegacyRemoteHelper getAgileLegacyRemoteHelper() {
        // Created on first call and reused by later calls on this helper, so every caller shares
        // one instance.
        if (agileLegacyRemoteHelper == null) {
            agileLegacyRemoteHelper = new AgileLegacyRemoteHelper(client);
        }

        return agileLegacyRemoteHelper;
    }

    /**
     * Creates a board.
     *
     * @return Returns a success string.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String createBoard()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String name = client.getRequiredString("name", "board");
        String type = client.getRequiredString("type");
        String projects = client.getRequiredString("project");
        // Projects are parsed with the single-quote CSV rules of CsvUtilities. Each entry costs
        // one project lookup, and the create request gets numeric ids in the order listed.
        List<String> projectList =
                CsvUtilities.csvDataAsListWithSingleQuote(projects);
        List<Long> projectIdList = new ArrayList();
        for (String project : projectList) {
            RemoteProject remoteProject =
                    client.getProjectHelper().getRemoteProject(project);
            projectIdList.add(remoteProject.getId());
        }

        AgileLegacyBoard board = getAgileLegacyRemoteHelper().createBoard(name,
                type, projectIdList);
        return (name + " board created with id: " + board.getId() + ".");
    }

    /**
     * Deletes a board.
     *
     * @param deleteFilter Whether to delete board's filter as well.
     * @param doContinue Whether to continue when error occurred.
     *
     * @return Returns a success string.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String deleteBoard(boolean deleteFilter,
            boolean doContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String message = "";
        Long id = null;
        String name = null;
        Long filterId = null;
        String filterName = null;
        AgileLegacyBoard board = null;
        String boardName = null;

        // An explicit id wins. The board name is looked up only when no id was given, and then
        // through the legacy board list.
        if (client.getJsapResult().userSpecified("id")) {
            id = client.getLong("id");
        }

        if (id == null) {
            // The "board" option falls back to "name", so either one selects the board.
            name = client.getString("board", client.getString("name"));
            if (name.equals("")) {
                throw new CliClient.ParameterClientException("This function "
                        + "requires a non-blank value for either id or board "
                        + "parameters.");
            }

            board = getAgileLegacyRemoteHelper().findBoard(name);
            if (board == null) {
                message = "Board with name '" + name + "' could not be found.";
                if (!doContinue) {
                    throw new CliClient.ClientException(message);
                } else {
                    message += " Ignore.";
                }
            } else {
                id = board.getId();
            }
        }

        // The name from the legacy lookup is used in the message unless the non-legacy fetch below
        // replaces it.
        boardName = (board != null ? board.getName() : null);
        // A null or zero id deletes nothing and returns the lookup message, which ends in "
        // Ignore." here because the doContinue false case already threw above.
        if ((id != null) && (id != 0)) {
            if (deleteFilter) {
                // The filter id is read before the board is deleted, while the board can still be
                // fetched. It comes from the non-legacy board data, which carries the filter id.
                AgileBoard nonLegacyBoard = getAgileRemoteHelper().getBoard(id);
                filterId = nonLegacyBoard.getFilterId();
                filterName = filterId.toString();
                boardName = nonLegacyBoard.getName();
            }

            try {
                getAgileLegacyRemoteHelper().deleteBoard(id);
                message = "Board with id " + id + " deleted."
                        + (boardName != null
                        ? " Board had name '" + boardName + "'." : "");

                // The filter is removed only after the board delete returned normally, so a failed
                // board delete leaves its filter in place.
                if (deleteFilter) {
                    if ((filterId != null) && (filterId != 0)) {
                        client.getRemoteHelper().deleteFilter(filterId);
                        client.getOut().println("Filter '" + filterName
                                + "' deleted.");
                    } else {
                        client.getOut().println("Warning: filter '"
                                + filterName + "' could not be found."
                                + " Request to delete filter was ignored.");
                    }
                }
            } catch (CliClient.RemoteResourceNotFoundException exception) {
                // Only not-found errors are softened by doContinue; other remote errors always
                // propagate. When continuing, this message replaces any earlier success text, even
                // when the filter delete was the call that failed.
                if (!doContinue) {
                    throw exception;
                } else {
                    message = exception.getMessage() + " Ignore.";
                }
            }
        }

        return (message);
    }

    /**
     * Returns the data of the input Agile board.
     *
     * @return  Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String getBoard()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String board = client.getRequiredString("board");
        AgileBoard agileBoard = getAgileRemoteHelper().findBoard(board);

        StringBuilder builder = new StringBuilder();
        agileBoard.appendFormattedOutput(builder);
        builder.append("\n");

        return (client.standardFinishNew("Data for board: " + board, builder));
    }

    /**
     * Returns all the boards for the current user. The current user must have
     * the appropriate permissions to view the board.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String getBoardList()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // outputFormat is passed unchanged to each board's appendCsv.
        int outputFormat = client.getInteger("outputFormat");
        int count = 0;
        StringBuilder builder = new StringBuilder();
        Pattern pattern = client.getRegexPattern();

        List<AgileBoard> list = getAgileRemoteHelper().getBoardList();
        // The header is skipped when appending to an existing file, so the CSV keeps a single
        // header row.
        if (!client.isExistingFileWithAppend()) {
            builder.append(AgileBoard.getCsvHeader());
            builder.append("\n");
        }

        for (AgileBoard board : list) {
            // matches() needs the whole name to match: "Dev.*" selects "Dev Team" but "Dev" does
            // not. A null pattern selects every board.
            if ((pattern == null) || pattern.matcher(board.getName()).matches()) {
                board.appendCsv(builder, outputFormat);
                builder.append("\n");
                count++;
            }
        }

        String message = count + " boards in list";
        // The second argument tells standardFinishNew whether any row was written.
        return (client.standardFinishNew(message, (count > 0), builder));
    }

    /**
     * Creates a new filter.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String createFilter()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String name = client.getRequiredString("name", "filter");
        String search = client.getRequiredJqlParameter();
        // Newline sequences in the description go through convertNewLine before sending.
        String description = CliUtils.convertNewLine(
                client.getString("description"));

        RemoteFilter filter = client.getRemoteHelper().createFilter(name,
                search, description,
                client.getJsapResult().userSpecified("favorite"));

        return (name + " filter created with id: " + filter.getId() + ".");
    }

    /**
     * Updates a filter.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String updateFilter()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        Long id = getFilterId(true);
        // Name and description are passed as null when the user did not give them. The search
        // comes from getJqlParameter, which is not required here.
        String name = ((client.getJsapResult().userSpecified("name")
                || client.getJsapResult().userSpecified("name"))
                ? client.getString("name", "filter") : null);
        String search = client.getJqlParameter();
        String description = (client.getJsapResult().userSpecified("description")
                ? CliUtils.convertNewLine(client.getString("description")) : null);

        RemoteFilter filter = client.getRemoteHelper().updateFilter(id, name,
                search, description,
                client.getJsapResult().userSpecified("favorite"));

        return (filter.getName() + " filter with id: " + filter.getId() + " updated.");
    }

    /**
     * Returns a filter.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String getFilter()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        Long id = getFilterId(true);
        RemoteFilter filter = client.getRemoteHelper().getFilter(id);
        String message = "Data for filter: " + filter.getName();
        return (client.standardFinishNew(message, filter.getFormattedOutput()));
    }

    /**
     * Deletes a filter.
     *
     * @param doContinue Whether to continue when error occurred.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String deleteFilter(boolean doContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            Long id = getFilterId(true);
            return (deleteFilter(id.longValue()));
        } catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
            // Whether to continue depends on the message text. "could not be found" is the wording
            // thrown by getRemoteFilter, so changing that wording stops doContinue from skipping
            // missing filters.
            if ((exception.getMessage().contains("could not be found")
                    || exception.getMessage().contains("does not currently exist")) && doContinue) {
                return (exception.getMessage() + " Ignore.");
            } else {
                throw exception;
            }
        }
    }

    /**
     * Deletes a filter.
     *
     * @param id ID of filter to delete.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    protected String deleteFilter(long id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        client.getRemoteHelper().deleteFilter(id);
        return ("Filter with id " + id + " deleted.");
    }

    /**
     * Returns the ID of the specified filter.
     *
     * @param throwException Whether to throw exception when filter not found.
     *
     * @return ID of the filter, or <code>null</code> if not found.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    protected Long getFilterId(boolean throwException)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        Long id = null;
        String name = null;

        // Same precedence as deleteBoard: the id option first, then "filter" falling back to
        // "name". With throwException false and no match, null is returned.
        if (client.getJsapResult().userSpecified("id")) {
            id = client.getLong("id");
        }

        if (id == null) {
            name = client.getString("filter", client.getString("name"));
            if (name.equals("")) {
                throw new CliClient.ParameterClientException("This function "
                        + "requires a non-blank value for either id or filter "
                        + "parameters.");
            }

            RemoteFilter filter = getRemoteFilter(name, throwException);
            if (filter != null) {
                id = filter.getId();
            }
        }

        return (id);
    }

    /**
     * Returns the data of the specified remote filter.
     *
     * @param name Name of filter.
     *
     * @return Returns the data of the specified remote filter.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public RemoteFilter getRemoteFilter(String name)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        return (getRemoteFilter(name, true));
    }

    /**
     * Returns the data of the specified remote filter.
     *
     * @param name Name of filter.
     * @param throwException Whether to throw exception when filter not found.
     *
     * @return Returns the data of the specified remote filter.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public RemoteFilter getRemoteFilter(String name, boolean throwException)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteFilter filter = null;
        // On cloud the full, non-favorite list is searched first and favorites only as a fallback.
        // Elsewhere only favorite filters are searched, so a filter that is not a favorite is not
        // found by name. Integer.MAX_VALUE places no limit on the list size.
        if (client.isCloud()) {
            filter = (RemoteFilter) RemoteFilter.find(name,
                    client.getRemoteHelper().getFilterList(false,
                            Integer.MAX_VALUE, null));
        }

        if (filter == null) {
            filter = (RemoteFilter) RemoteFilter.find(name,
                    client.getRemoteHelper().getFilterList(true,
                            Integer.MAX_VALUE, null));
        }

        if ((filter == null) && throwException) {
            throw new CliClient.ClientException("Filter with name '"
                    + name + "' could not be found.");
        }

        return (filter);
    }

    /**
     * Returns a list of filters.
     *
     * @param favorite Whether to include favorite filters only.
     * @param limit Maximum count of values to include.
     * @param pattern Filter pattern.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String getFilterList(boolean favorite, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Outside cloud the favorite-only list is always requested, whatever the favorite argument
        // says.
        List<RemoteFilter> list = client.getRemoteHelper().getFilterList(
                favorite || !client.isCloud(), limit, pattern);

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteFilter.getCsvHeader());
            builder.append('\n');
        }

        for (RemoteFilter entry : list) {
            entry.appendCsv(builder);
            builder.append('\n');
        }

        String message = list.size() + " filters in list";

        return (client.standardFinishNew(message, (list.size() > 0), builder));
    }

    /**
     * Sets the default filter share scope for the current user.
     *
     * @return Success message.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public String setShareScope()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // The scope is upper-cased before sending, so "global" is sent as "GLOBAL".
        String value = client.getRequiredString("value").toUpperCase();

        client.getRemoteHelper().setShareScope(value);

        return ("Default filter share scope for current user set to " + value
                + ".");
    }
}

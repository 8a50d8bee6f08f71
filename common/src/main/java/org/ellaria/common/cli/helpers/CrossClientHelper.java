package org.ellaria.common.cli.helpers;

import java.util.Map;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;

/**
 * What a client of one product offers the clients of other products: boards and sprints,
 * organizations, accounts, spaces and pages. Each client offers its own part; the rest answer that
 * the client does not offer them.
 */
public interface CrossClientHelper {

    default String createBoard(String name, String type, String filter, String projects, boolean favorite) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    default String deleteBoard(boolean deleteFilter, boolean doContinue) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    default String getBoardList(int outputFormat, int limit, Pattern regex) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    default Long convertSprintNameToId(String name) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    default Long convertOrganizationNameToId(String name) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    default String convertTempoAccountNameToId(String name) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    default String convertTempoAccountId(String id) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    /** The space's details, like space (its key), name and url; NotDefinedException when there is none. */
    default Map<String, String> getConfluenceSpaceInformation(String name) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    default String createConfluenceSpace(String key, String name, String description) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }

    /** The page's details, like title, space and url. */
    default Map<String, String> getConfluenceContentInformation(long pageId) throws ClientException, RemoteRestException {
        throw new ClientException(getClass().getSimpleName() + " does not offer this.");
    }
}

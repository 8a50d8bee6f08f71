package org.ellaria.common.cli.helpers;

import java.util.Map;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;

/**
 * What a client of one product offers the clients of other products: boards and sprints,
 * organizations, accounts, spaces and pages.
 */
public interface CrossClientHelper {

    String createBoard(String name, String type, String filter, String projects, boolean favorite) throws ClientException, RemoteRestException;

    String deleteBoard(boolean deleteFilter, boolean doContinue) throws ClientException, RemoteRestException;

    String getBoardList(int outputFormat, int limit, Pattern regex) throws ClientException, RemoteRestException;

    Long convertSprintNameToId(String name) throws ClientException, RemoteRestException;

    Long convertOrganizationNameToId(String name) throws ClientException, RemoteRestException;

    String convertTempoAccountNameToId(String name) throws ClientException, RemoteRestException;

    String convertTempoAccountId(String id) throws ClientException, RemoteRestException;

    /** The space's details, like space (its key), name and url; NotDefinedException when there is none. */
    Map<String, String> getConfluenceSpaceInformation(String name) throws ClientException, RemoteRestException;

    String createConfluenceSpace(String key, String name, String description) throws ClientException, RemoteRestException;

    /** The page's details, like title, space and url. */
    Map<String, String> getConfluenceContentInformation(long pageId) throws ClientException, RemoteRestException;
}

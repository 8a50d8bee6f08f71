/*
 * Lists and looks up agile boards through the REST service at "/rest/agile", using the state and
 * parsed arguments copied from a JiraClient. getBoardList pages through "/board" fifty entries at
 * a time, filters by a name pattern, stops at a limit, and returns the boards in their natural
 * sort order. getBoard fetches one board by id directly, while both findBoard variants download
 * the full list and scan it. Every connection uses basic authentication, and error responses are
 * parsed into error entries.
 */
package org.ellaria.jira.cli;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.objects.AgileBoard;

public class AgileClient extends AbstractRestClient {

	///////////////////////////////////////////////////////////////////
	// initialization 
	///////////////////////////////////////////////////////////////////
	
	public AgileClient(JiraClient client) {
		// retain important values
		cloneClient(client);		
		
		// save jsap and jsapResult values
		this.jsap = client.getJsap();
		this.jsapResult = client.getJsapResult();
	}
	
	///////////////////////////////////////////////////////////////////
	// class methods 
	///////////////////////////////////////////////////////////////////

	@Override
	protected String getDefaultServiceExtension() {
		return "";
	}

	@Override
	protected String getLoginTokenKey() {
		return null;
	}

	@Override
	protected String getErrorKey() {
		return "errMsg";
	}
	
	@Override
	protected String getService() {
		return "/rest/agile";
	}

	@Override
	protected String getActionQualifier() {
		return "";
	}
	
	@Override
	protected void setConnectionProperties(URLConnection connection) {
		super.setConnectionProperties(connection);
		setBasicAuthentication(connection);
	}

	@SuppressWarnings("unchecked")
	protected void setErrorMessages(String errorData) {
		// Error body handling matches the other clients: list entries, then "errors" as one
		// string, then "message", with parse failures swallowed unless debug is on.
		try {
			JSONObject jsonResponse = getJson(errorData);
			
			List<String> list = (List<String>)jsonResponse.get("errorMessages");
			if ( list != null )
				for ( String string: list )
					addError(string);

			// add the individual "errors" as a string
			addError(CliUtils.getString(jsonResponse, "errors"));
			addError(jsonResponse, "message");

		} catch (Exception ignore) {
			if ( debug ) ignore.printStackTrace();
		}
	}

	
	///////////////////////////////////////////////////////////////////
	// methods 
	///////////////////////////////////////////////////////////////////

	//
	// BOARD 
	//
	// application/json
	//

	public List<AgileBoard> getBoardList() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// Integer.MAX_VALUE and a null pattern mean every board on every page is returned.
		return getBoardList(Integer.MAX_VALUE, null);
	}
	
	public List<AgileBoard> getBoardList(int limit, Pattern pattern) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		List<AgileBoard> list = new ArrayList<AgileBoard>();
		String request = getStandardRequest("/board");
		
		// Sent as maxResults; startAt advances by this amount, giving 0, 50, 100 and so on.
		int maxResults = 50;
		Map<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("maxResults", Integer.toString(maxResults));

		boolean isLast = false;
		int startIndex = 0;
		// Ends when the server marks a page with isLast, or once limit boards are collected.
		// Example: with limit 60, all 50 matches of the first page are kept, then the second page
		// stops after 10 more.
		while ( !isLast ) {
			parameters.put("startAt", Integer.toString(startIndex));
			restRequest(RequestType.GET, RequestContentType.JSON, request, parameters, "");
			JSONObject json = getJson(getResponseData());
			isLast = CliUtils.getBoolean(json, "isLast");
			JSONArray views = CliUtils.getJsonArray(CliUtils.getString(json, "values"));
			for ( Object object : views ) {
				// Entries that are not JSON objects are skipped rather than failing the whole
				// listing.
				if ( !(object instanceof JSONObject) )
					continue;
				AgileBoard board = new AgileBoard((JSONObject)object);
				// matches() requires the pattern to cover the whole board name, not just a
				// substring of it.
				if ( pattern == null || pattern.matcher(board.getName()).matches() ) {
					list.add(board);
					if ( list.size() >= limit )
						break;
				}
			}
			// Repeats the limit check so that the inner break also ends paging instead of
			// requesting another page.
			if ( list.size() >= limit )
				break;
			startIndex += maxResults;
		}
		// Sorting happens after collection, so with a limit the result holds the first matches in
		// server order, then sorted.
		Collections.sort(list);
		return list;
	}

	public AgileBoard getBoard(long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String request = getStandardRequest("/board/" + id);
	    restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

	    AgileBoard board = new AgileBoard(getResponseJson());
		return board;
	}
	
	/**
	 * Returns null when no board has the id; it costs one request per page of boards.
	 */
	public AgileBoard findBoard(long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		AgileBoard foundBoard = null;
		for ( AgileBoard board : getBoardList() )
			if ( id == board.getId() ) {
				foundBoard = board;
				break;
			}
		return foundBoard;
	}
	
	/**
	 * The name comparison is exact and case-sensitive; when several boards share the name, the
	 * first in sorted order wins.
	 */
	public AgileBoard findBoard(String name) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		AgileBoard foundBoard = null;
		for ( AgileBoard board : getBoardList() )
			if ( name.equals(board.getName()) ) {
				foundBoard = board;
				break;
			}
		
		// fall back to matching a numeric name against the board id
		if ( foundBoard == null && StringUtils.isNumeric(name)  ) {
			for ( AgileBoard board : getBoardList() )
				if ( name.equals(board.getIdString()) ) {
					foundBoard = board;
					break;
				}
		}
		
		return foundBoard;
	}
	
}

/*
 * Creates, deletes, lists and looks up boards through the REST service at "/rest/greenhopper",
 * using the state and parsed arguments copied from a JiraClient. Unlike the paged agile listing,
 * getBoardList reads every board from a single "rapidviews/list" response and sorts them itself by
 * name and id. createBoard posts a JSON body built from its arguments and wraps the returned JSON
 * as a board, while the findBoard variants scan the full list. Every connection uses basic
 * authentication, and error responses are parsed into error entries.
 */
package org.ellaria.jira.cli;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.objects.AgileLegacyBoard;

public class AgileLegacyClient extends AbstractRestClient {

	///////////////////////////////////////////////////////////////////
	// initialization 
	///////////////////////////////////////////////////////////////////
	
	public AgileLegacyClient(JiraClient client) {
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
		return "/rest/greenhopper";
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
		// Adds each "errorMessages" entry, then "errors" as one string, then "message"; parse
		// failures are swallowed and printed only in debug mode.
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
	// board 
	//
	
	@SuppressWarnings("unchecked")
	public AgileLegacyBoard createBoard(String name, String type, List<Long> projectIds) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
	    /** request
		 *	{"name": "jira-test", "preset": "scrum", "projectIds":[13500]}
		 */
		String request = getStandardRequest("rapidview/create/presets");
		
		// The ids are copied into a JSONArray so that "projectIds" serializes as a JSON array of
		// numbers.
		JSONArray projectIdList = new JSONArray();
		for ( Long id : projectIds )
			projectIdList.add(id);
		
		JSONObject json = new JSONObject();
		json.put("name", name);
		// The preset is lower-cased, so "Scrum" or "SCRUM" both send "scrum".
		json.put("preset", type.toLowerCase());
		json.put("projectIds", projectIdList);
	    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
		
	    AgileLegacyBoard board = new AgileLegacyBoard(getResponseJson());
		
		return board;
	}
	
	public void deleteBoard(long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// response data is not used
	    String request = getStandardRequest("rapidview/" + id);
	    // Only the request itself matters here; no board object is built from the reply.
	    restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", "");
	}
	
	public List<AgileLegacyBoard> getBoardList() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// boards are read from the "views" array of the response
		String request = getStandardRequest("rapidviews/list");
		Map<String, String> parameters = null;	// no parameters
	    restRequest(RequestType.GET, RequestContentType.JSON, request, parameters, "");

		JSONObject json = getJson(getResponseData());
		// The "views" value is read as a string and reparsed into an array.
		JSONArray views = CliUtils.getJsonArray(CliUtils.getString(json, "views"));
		List<AgileLegacyBoard> list = new ArrayList<AgileLegacyBoard>();
		for ( Object object : views ) {
			// Each entry is cast straight to JSONObject, so a non-object entry ends the listing
			// with a ClassCastException instead of being skipped.
			list.add(new AgileLegacyBoard((JSONObject)object));
		}
		// Name order ignores case, and ties fall back to id in descending order, so "alpha" with
		// id 9 comes before "Alpha" with id 5.
		Collections.sort(list,
			new Comparator<AgileLegacyBoard>() {
				public int compare(AgileLegacyBoard p1, AgileLegacyBoard p2) {
					// first sort by name
					int compareName = p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase());
					// then sort by id, descending
					return ( compareName != 0 ? compareName : 
							( p2.getId() < p1.getId() ? -1 : 
							( p2.getId() == p1.getId() ? 0 : 1 ) ) );
				}
			}
		);
		return list;
	}

	public AgileLegacyBoard getBoard(long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String request = getStandardRequest("rapidview/" + id);
	    restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

	    AgileLegacyBoard board = new AgileLegacyBoard(getResponseJson());
		return board;
	}
	
	public Long getFilterId(AgileLegacyBoard board) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// The path is built from the board's id string, so board 7 gives "board/7/config".
		String request = getStandardRequest("board/" + board.getIdString() + "/config");
	    restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");
		// the response is not used; null stands for the default filter
		return null;
	}
				
	/**
	 * A linear scan of the full list; it returns null when no board has the id.
	 */
	public AgileLegacyBoard findBoard(long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		AgileLegacyBoard foundBoard = null;
		for ( AgileLegacyBoard board : getBoardList() )
			if ( id == board.getId() ) {
				foundBoard = board;
				break;
			}
		return foundBoard;
	}
	
	/**
	 * An exact, case-sensitive name match with no numeric id fallback; among boards sharing a
	 * name, the list sort puts the highest id first, so that one is returned.
	 */
	public AgileLegacyBoard findBoard(String name) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		AgileLegacyBoard foundBoard = null;
		for ( AgileLegacyBoard board : getBoardList() )
			if ( name.equals(board.getName()) ) {
				foundBoard = board;
				break;
			}
		return foundBoard;
	}
	
}

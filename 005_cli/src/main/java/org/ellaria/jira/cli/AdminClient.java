/*
 * Fetches a single user's details from a user-management REST service rooted at "/admin/rest",
 * reusing the settings of an existing CLI client. The constructor copies the caller's client state
 * and parsed arguments, then builds a form-encoded credential token from the "user" and "password"
 * arguments. Every connection also gets basic authentication. Requests go under the "um/<api>"
 * path, and failed responses are turned into error entries by setErrorMessages.
 */
package org.ellaria.jira.cli;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.objects.UserCloud;

public class AdminClient extends AbstractRestClient {

	///////////////////////////////////////////////////////////////////
	// initialization 
	///////////////////////////////////////////////////////////////////
	
	public AdminClient(CliClient client) {
		// retain important values
		cloneClient(client);		
		
		// save jsap and jsapResult values
		this.jsap = client.getJsap();
		this.jsapResult = client.getJsapResult();

		// set authentication parameters
		this.token = "os_username=" + CliUtils.encode(getString("user")) + "&os_password=" + CliUtils.encode(getString("password"));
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
		return "/admin/rest";
	}

	@Override
	protected String getApiString() {
		// user management api under "um", defaulting to version 1
		String api = jsapResult.getString("api");
		// An empty value, "0" or "latest" all map to version 1, so "latest" yields "um/1" while
		// "2" yields "um/2".
		if ( api.equals("") || api.equals("0") || api.equals("latest") )
			api = "1";
		return "um/" + api;
	}


	@Override
	protected String getActionQualifier() {
		return "";
	}
	
	@Override
	protected void setConnectionProperties(URLConnection connection) {
		super.setConnectionProperties(connection);
		// Runs after the base properties are set, so basic authentication is applied on top of
		// them for each connection.
		setBasicAuthentication(connection);
	}

	@SuppressWarnings("unchecked")
	protected void setErrorMessages(String errorData) {
		// Each "errorMessages" entry is added on its own, then the "errors" object as one string,
		// then "message"; any parsing failure is swallowed and printed only when debug is on, so a
		// malformed error body raises no new exception here.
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
	// USER 
	//
	// application/json
	//

	public UserCloud getUser(String userName) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String request = getStandardRequest("/user");
		Map<String,String> parameters = new HashMap<String,String>();
		// The lookup is by user name, and expand=attributes asks for the user's attributes in the
		// same response; the GET is sent with an empty body.
		parameters.put("username", userName);
		parameters.put("expand", "attributes");
	    restRequest(RequestType.GET, RequestContentType.JSON, request, parameters, "");

		UserCloud user = new UserCloud(getResponseJson());
		return user;
	}

	
	
	
	
}

package org.ellaria.jira.cli.helpers;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CookieManager;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultAuthenticationRemoteHelper;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteLoginInfo;

public class AuthenticationRemoteHelper extends DefaultAuthenticationRemoteHelper {
	
	protected final JiraClient client;
	protected boolean doingLogin = false;
	protected boolean webSudoDone = false;
	protected boolean webSudoFailed = false;
	protected final int RETRY_SUCCESS_THRESHOLD = 3;
	/**
	 * Starting at the threshold means one session-cookie request (3 to 4) is enough before the
	 * first retry() may log in again.
	 */
	protected int requestCounter = RETRY_SUCCESS_THRESHOLD;
	
	static final String AUTHENTICATION_SERVICE = "/rest/auth/1";

	/**
	 * Constructor.
	 * 
	 * @param client
	 */
	public AuthenticationRemoteHelper(JiraClient client) {
		super(client, AUTHENTICATION_SERVICE);
		this.client = client;
	}
	
	/**
	 * Set properties for a connection.
	 * @param connection
	 */
	public void setConnectionProperties(URLConnection connection) {
		// logging into anonymous does not make sense
		if (! "anonymous".equals(client.getUser())) {		
			if (this.requestBasicAuthentication || (! this.doingLogin && StringUtils.isBlank(getSessionCookie()))) {				
				setBasicAuthentication(connection);	
				resetRequestForBasicAuthentication();
			} else if (this.doingLogin) {
				doingLogin = false;
			} else {
				// Only requests sent with the session cookie count toward the retry threshold.
				requestCounter++;
				useSessionAuthentication(connection);	
			}
		}
		
	}
	

	/**
	 * Use session and crowd cookie for cookie authentication.
	 * @param connection
	 */
	public void useSessionAuthentication(URLConnection connection) {
		if (StringUtils.isNotBlank(getSessionCookie())) {
			if (client.getDebug()) {
				// The cookie is obscured before it is printed.
				client.getOut().println("Using session cookie for authentication: "+CliUtils.obscureCookieData(getSessionCookie()));
			}
			connection.setRequestProperty("cookie", getSessionCookie());
			if (StringUtils.isNotBlank(getCrowdCookie())) {
				connection.setRequestProperty("cookie", getSessionCookie() + ";" + getCrowdCookie());
			}
		}
	}
	
	/**
	 * Set session or crowd cookie name and value extracted from cookie response.
	 * @param cookieManager
	 */
	@Override
	protected void setInformationFromCookies(CookieManager cookieManager) {
		boolean sessionDone = false;
		boolean crowdDone = false;
		for (Map.Entry<String, String> entry : cookieManager.getCookies().entrySet()) {		
			// Only the first session cookie and the first crowd cookie met are taken. Which one is
			// first depends on the map's iteration order.
			if (! sessionDone && isSessionCookie(entry.getKey())) {
				sessionDone = true;
				setSessionCookie(entry.getKey(), entry.getValue());
			} else if (! crowdDone && isCrowdCookie(entry.getKey())) {
				crowdDone = true;
				setCrowdCookie(entry.getKey(), entry.getValue());
			}
		}

	}
	
	/**
	 * Check whether the request should be tried again.
	 * If the user has specified a password and neither loginFromStandardInput nor login, then the request will be retried.
	 * @return whether the request should be tried again
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public boolean retry() throws ClientException, RemoteRestException {
		// A new login happens only when the password came from the command line, not from standard
		// input or a login option, and more than 3 session-cookie requests have been prepared
		// since the last retry. After a retry the counter is 0, so four more are needed before
		// another, which stops a failing session from relogging on every request.
		boolean doRetry = this.requestCounter > RETRY_SUCCESS_THRESHOLD && client.getJsapResult().userSpecified("password") 
				&& ! client.getJsapResult().userSpecified("loginFromStandardInput") 
				&& ! client.getJsapResult().userSpecified("login");
		
		if (doRetry) {
			this.requestCounter = 0;
			login(client.getUser(), client.getPassword());
		}
		
		return doRetry;
	}

	/**
	 * Parse error details and set error messages.
	 * @param errorData
	 * 
	 */
	protected void setErrorMessages(String errorData) {

		try {
			JSONObject json = client.getJsonWithVerboseLogging(errorData);
			
			// Entries under "errorMessages" are preferred, with "errors" as the fallback. Only an
			// array is read. If nothing is collected, the top-level "message" is used.
			Object errorObject = json.get("errorMessages");
			
			if (errorObject == null) {
				errorObject = json.get("errors");
			}
			
			if (errorObject instanceof JSONArray) {
				JSONArray errors = (JSONArray) errorObject;

				if (errors != null) {
					for (Object error : errors) {
						
						// entries are either plain messages or objects with a message field
						if (error instanceof String) {
							addError((String) error);
						} else if (error instanceof JSONObject) {
							addError(JsonUtils.getString((JSONObject) error, "message"));
						}
					}
				}
			}
			
			if (getErrorMessages().size() == 0) {
				addError(json, "message");
			}

		} catch (Exception ignore) {
			if (client.getDebug()) {
				ignore.printStackTrace();
			}
		}

	}


	/**
	 * Log in.
	 * @param user
	 * @param password
	 * @return login information
	 * @throws ClientException
	 * @throws RemoteRestException
	 * 
	 */
	public String login(String user, String password) throws ClientException, RemoteRestException {
		return login(user, password, 0);
	}

	/**
	 * Log in.
	 * @param user
	 * @param password
	 * @param format 0=short (one line info to paste on cli), 1=default, 2=full
	 * @return login information
	 * @throws ClientException
	 * @throws RemoteRestException
	 * 
	 */
	public String login(String user, String password, int format) throws ClientException, RemoteRestException {
		
		// logging into anonymous does not make sense
		if ("anonymous".equals(client.getUser())) {		
			throw new ClientException("Login not allowed for anonymous access.");
		}
		
		// build request json
		JSONObject json = new JSONObject();
		json.put("username", user);
		json.put("password", password);
		
		String message = "";
		
		try {
			// Makes setConnectionProperties send the login POST without credentials other than the
			// JSON body.
			this.doingLogin = true;
			restRequest(RequestType.POST, RequestContentType.JSON, getSessionRequest(), "", json.toString());
			if (client.getDebug()) {
				client.getOut().println("Session login for '"+user+"'.");
			}
		} catch (RemoteRestException e) {
			
			if (getResponseCode() == 401) {
				message = "Login failed because of invalid credentials for user '"+user+"'.";
			} else if (getResponseCode() == 403) {
				message = "User '"+user+"' is not allowed to log in at this point in time perhaps due to CAPTCHA requirements or too many failed login requests. Go to the user interface and login to clear the problem.";
			} else {
				if (client.getVerbose()) {
					client.getOut().println("Response url: "+getResponseUrl());
				}
				message = e.getMessage();
			}
			
			// A failed login attempt with an email address on cloud results in error 500
			// https://jira.atlassian.com/browse/JRA-63867
			if (getResponseCode() == 500 && client.isCloud() && client.getUser().contains("@")) {
				if (client.getVerbose()) {
					// The message is only replaced in verbose mode.
					message = "Ignore failed login attempt. Use your JIRA user id and not your Atlassian ID email address. See https://jira.atlassian.com/browse/JRA-63867.";
					client.getOut().println(message);
					client.getOut().println("Switching to basic authentication.");
				}
				this.shouldUseBasicAuthentication = true;
			} else {
				throw new RemoteRestException(message);
			}
		}
		
		// pick up session and crowd cookies from the response
		setInformationFromCookies(client.getCookieManager());

		// now get admin session via webSudo
		webSudoLogin(false);
		
		// Formats 0 and 1 both return the cookie string. Only formats above 1 return the formatted
		// login information.
		if (format > 1) {
			RemoteLoginInfo info = new RemoteLoginInfo(getResponseJson(), format>1);
			info.setSessionName(getSessionName());
			info.setToken(getSessionToken());
			message = "Data for user: "+user;
			return client.standardFinishNew(message, info.getFormattedOutput(client.getDateFormatHelper()));
		} else {
			// session cookie, followed by the crowd cookie if there is one
			message = getSessionCookie() + (StringUtils.isBlank(getCrowdCookie()) ? "" :";"+getCrowdCookie());
			return message;
		}
	
	}

	/**
	 * Log out of session.
	 * @return information message
	 * @throws RemoteRestException
	 * @throws ClientException
	 * 
	 */
	public String logout() throws RemoteRestException, ClientException {
		
		String message = "";
		
		try {
			restRequest(RequestType.DELETE, RequestContentType.JSON, getSessionRequest(), "", null);
			message = "Session logged out."+(StringUtils.isBlank(getSessionCookie()) ? "" : " Session was "+getSessionCookie()+".");
		} catch (RemoteRestException e) {
			// A 401 means there was no session. It is reported rather than thrown, and the session
			// state is still reset.
			if (getResponseCode() != 401) {
				throw e;
			}
			message = "No active session to log out. Request ignored.";
		} catch (ClientException e) {
			message = "Ignore unexpected error logging out. Error: "+e.getMessage()+".";
		}
		
		if (client.getDebug()) {
			// The message can contain the session cookie, so it is obscured before printing.
			client.getOut().println(CliUtils.obscureCookieData(message));
		}
		
		// This runs after any caught error too. Only a non-401 remote error skips it.
		resetSession();

		return message;

	}

	/**
	 * Reset session cookies and state.
	 */
	protected void resetSession() {
		setSessionCookie(null);
		setCrowdCookie(null);
		this.webSudoDone = false;
		this.webSudoFailed = false;
	}

	/**
	 * @return login info message
	 * @throws RemoteRestException
	 * @throws ClientException
	 * 
	 */
	public String getLoginInfo() throws RemoteRestException, ClientException {
		RemoteLoginInfo info = getRemoteLoginInfo();
		String message = "Data for user: "+client.getUser();
		return client.standardFinishNew(message, info.getFormattedOutput(client.getDateFormatHelper()));
	}
	
	/**
	 * @return login info
	 * @throws RemoteRestException
	 * @throws ClientException
	 * 
	 */
	public RemoteLoginInfo getRemoteLoginInfo() throws RemoteRestException, ClientException {
		// logging into anonymous does not make sense
		if ("anonymous".equals(client.getUser())) {		
			throw new ClientException("LoginInfo not available for anonymous access.");
		}
		
		try {	
			restRequest(RequestType.GET, RequestContentType.JSON, getSessionRequest(), "", null);
		} catch (RemoteRestException e) {
			if (getResponseCode() == 401) {
				// A 401 here means there is no current session, and the message says so.
				throw new RemoteRestException("No active session. "+e.getMessage());
			}
			throw e;
		}
		
		return new RemoteLoginInfo(getResponseJson(), true);
	}
	
	/**
	 * Log in via webSudo to acquire admin rights.
	 * 
	 * @param throwException whether fatal errors should be thrown or rather ignored
	 * @throws ClientException
	 * @throws RemoteRestException 
	 */
	public void webSudoLogin(boolean throwException) throws ClientException, RemoteRestException {
		
		// WebSudo is attempted at most once per session. Success or a permission violation blocks
		// further attempts until resetSession clears the flags.
		if (! this.webSudoDone && ! this.webSudoFailed && client.okToTryGaldalinClient()) {
			String request = "/secure/admin/WebSudoAuthenticate.jspa";			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("webSudoPassword", client.getPassword());
			parameters.put("webSudoIsPost", "true");
			parameters.put("authenticate", "Confirm");
			
			try {				
				client.getPseudoRemoteHelper().restRequest(RequestType.POST, RequestContentType.FORM_URL_ENCODED, request, parameters, null);
				
				// A rejected webSudo is detected by the response URL containing
				// permissionViolation, not by a status code.
				if (client.getPseudoRemoteHelper().getResponseUrl().toString().contains("permissionViolation")){
					String message = "WebSudo login failed with a permission violation. ";
					this.webSudoFailed = true;

					if (throwException) {
						throw new RemoteRestException(message);
					} else {
						if (client.getDebug()) {
							client.getOut().println(message+" Continue as non-admin user.");
						}
					}
				} else {
					this.webSudoDone = true;
					// A successful webSudo may return new cookies, so they are collected again.
					setInformationFromCookies(client.getCookieManager());
				}

			} catch (Exception e) {
				if (throwException && this.webSudoFailed && e instanceof RemoteRestException) {
					throw (RemoteRestException) e;
				}
				// A 401 switches later requests to basic authentication. Other exceptions are only
				// printed in debug mode and leave both flags false, so a later call tries again.
				if (e instanceof RemoteRestException && client.getPseudoRemoteHelper().getResponseCode() == 401){
					this.shouldUseBasicAuthentication = true;
					if (client.getVerbose()) {
						client.getOut().println("Switch to basic authentication due to 401.");
					}
				} else {
					if (client.getDebug()) {
						client.getOut().println("Unexpected exception: "+e.toString());
					}
				}
			}
		}

	}

	/**
	 * Get session request parameter.
	 * @return session request parameter
	 */
	protected String getSessionRequest() {
		return "/session";
	}


}

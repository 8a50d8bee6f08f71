/*
 * Handles session authentication for the client: login posts the credentials as JSON to the
 * "/session" request of the auth service given to the superclass, then picks the session and crowd
 * cookies out of the client's cookie manager and attempts a web sudo form login. Logout and login
 * info use DELETE and GET on the same request. useSessionAuthentication attaches the stored
 * cookies to later connections. Several failure paths set shouldUseBasicAuthentication instead of
 * failing, and retry logs in again after repeated requests when the password came from the command
 * line.
 */
package org.ellaria.jira.cli.helpers;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteDisallowedException;
import org.ellaria.common.cli.CliClient.RemoteNotAuthorizedException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CookieManager;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultAuthenticationHelper;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteLoginInfo;

public class AuthenticationHelper extends DefaultAuthenticationHelper {
	
	protected final JiraClient client;
	
	/**
	 * Passed to the superclass together with the client's "token" option.
	 */
	static final String AUTHENTICATION_SERVICE = "/rest/auth/1";

	public AuthenticationHelper(JiraClient client) {
		super(client, AUTHENTICATION_SERVICE, client.getString("token"));
		this.client = client;
	}

	/**
	 * Does nothing without a session cookie. With a crowd cookie too, the header is replaced by
	 * both joined, so session S and crowd C give "S; C".
	 */
	public void useSessionAuthentication(URLConnection connection) {
		if (StringUtils.isNotBlank(getSessionCookie())) {
			if (client.getDebug()) {
				client.getOut().println("Using session cookie for authentication: " + CliUtils.obscureCookieData(getSessionCookie()));
			}
			connection.setRequestProperty("cookie", getSessionCookie());
			if (StringUtils.isNotBlank(getCrowdCookie())) connection.setRequestProperty("cookie", getSessionCookie() + "; " + getCrowdCookie());
		}
	}

	/**
	 * Keeps only the first cookie recognized as a session cookie and the first recognized as a
	 * crowd cookie. Finding a crowd cookie also turns off logout on exit.
	 */
	protected void setInformationFromCookies(CookieManager cookieManager) {
		boolean sessionDone = false;
		boolean crowdDone = false;
		for (Map.Entry<String, String> entry: cookieManager.getCookies().entrySet()) {
			if (!sessionDone && isSessionCookie(entry.getKey())) {
				sessionDone = true;
				setSessionCookie(entry.getKey(), entry.getValue());
			} else {
				if (!crowdDone && isCrowdCookie(entry.getKey())) {
					crowdDone = true;
					setCrowdCookie(entry.getKey(), entry.getValue());
					client.setLogoutOnExit(false);
				}
			}
		}
	}
	
	/**
	 * Retries only after more than three requests and only when the password option was given
	 * while loginFromStandardInput, login and token were not. With a counter of 4 and only
	 * password given, the session is dropped, the counter is zeroed and login runs again; with a
	 * counter of 3 nothing happens and false is returned.
	 */
	public boolean retry() throws ClientException, RemoteRestException {
		boolean doRetry = requestCounter > 3 &&
				client.getJsapResult().userSpecified("password") &&
				!client.getJsapResult().userSpecified("loginFromStandardInput") &&
				!client.getJsapResult().userSpecified("login") &&
				!client.getJsapResult().userSpecified("token");
		if (doRetry) {
			resetSession();
			requestCounter = 0;
			login(client.getUser(), client.getPassword());
		}
		return doRetry;
	}


	/**
	 * Collects messages from the "errorMessages" array, or from "errors" when that key is absent;
	 * each entry may be a string or an object whose "message" field is taken. If no errors are
	 * recorded afterwards, the top-level "message" field is tried. Any parse failure is ignored,
	 * with a stack trace shown only in debug mode.
	 */
	protected void setErrorMessages(String errorData) {
		try {
			JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
			Object object = jsonResponse.get("errorMessages");
			if (object == null) object = jsonResponse.get("errors");
			if (object instanceof JSONArray) {
				JSONArray array = (JSONArray) object;
				if (array != null) {
					for (Object object2: array) {
						if (object2 instanceof String) {
							addError((String)object2);
						} else {
							if (object2 instanceof JSONObject) {
								addError(JsonUtils.getString((JSONObject)object2, "message"));
							}
						}
					}
				}
			}
			if (getErrorMessages().size() == 0) addError(jsonResponse, "message");
		} catch (Exception ignore) {
			if (client.getDebug()) ignore.printStackTrace();
		}
	}

	/**
	 * Output format 0 makes login return the cookie string rather than formatted user data.
	 */
	public String login(String user, String password) throws ClientException, RemoteRestException {
		return login(user, password, 0);
	}

	/**
	 * Refused when the client's user is anonymous. A cloud address with a password of exactly 24
	 * characters skips the session request, switches to basic authentication and returns an empty
	 * string. Otherwise a successful session login captures the cookies and tries web sudo without
	 * throwing. It then returns formatted login info when outputFormat is above 1, or the session
	 * cookie, with ";" and the crowd cookie appended when one exists.
	 */
	public String login(String user, String password, int outputFormat) throws ClientException, RemoteRestException {
		if ("anonymous".equals(client.getUser())) {
			throw new ClientException("Login not allowed for anonymous access.");
		}
		String message = "";
		if (client.isCloudAddress(client.getServer()) &&
			(client.getPassword().length() == 24)) {
			shouldUseBasicAuthentication = true;
		} else {
			JSONObject json = new JSONObject();
			json.put("username", user);
			json.put("password", password);
			try {
				doingLogin = true;
				setRequestType(RequestType.POST);
				setPostData(json);
				// Request type, body and parameters are all set on this helper before each
				// request, so nothing left over from an earlier request is sent.
				setParameters((String)null);
				makeRequest(getSessionRequest());
				if (client.getDebug()) client.getOut().println("Session login for " + CliUtils.quoteString(user) + ".");
			} catch (RemoteNotAuthorizedException exception) {
				// Rethrown with a message that names the user unless the server text already reads
				// as a login failure.
				throw new RemoteNotAuthorizedException(getImprovedAuthorizationFailedMessage(exception.getMessage(), user));
			} catch (RemoteDisallowedException exception) {
				message = "User " + CliUtils.quoteString(user) + " is not allowed to log in at this point in time perhaps due to CAPTCHA requirements or too many failed login requests. Go to the user interface and login to clear the problem.";
				throw new RemoteDisallowedException(message);
			} catch (RemoteRestException exception) {
				if (client.getVerbose()) client.getOut().println("Response url: " + getResponseUrl());
				message = exception.getMessage();
				// A 500 on cloud with an email-style user is not fatal: the explanation is printed
				// only in verbose mode, basic authentication is switched on, and cookie capture
				// and web sudo still run below.
				if ((getResponseCode() == 500) && client.isCloud() && client.getUser().contains("@")) {
					if (client.getVerbose()) {
						message = "Ignore failed login attempt. Use your JIRA user id and not your Atlassian ID email address. See https://jira.atlassian.com/browse/JRA-63867.";
						client.getOut().println(message);
						client.getOut().println("Switching to basic authentication.");
					}
					shouldUseBasicAuthentication = true;
				} else {
					throw exception;
				}
			}
			setInformationFromCookies(client.getCookieManager());
			webSudoLogin(false);
			if (outputFormat > 1) {
				RemoteLoginInfo info = new RemoteLoginInfo(getResponseJson(), (outputFormat > 1));
				info.setSessionName(getSessionName());
				info.setToken(getSessionToken());
				return client.standardFinishNew("Data for user: " + user, info.getFormattedOutput(client.getDateFormatHelper()));
			} else {
				message = getSessionCookie() + (StringUtils.isBlank(getCrowdCookie()) ? "" : ";" + getCrowdCookie());
			}
		}
		return message;
	}

	/**
	 * Keeps the server text when it already mentions a login failure through English, German,
	 * Spanish, French or Russian keywords. Otherwise it prefixes a sentence naming the user, so
	 * "Forbidden" becomes "Login failed because of invalid credentials for user ... Exception:
	 * Forbidden".
	 */
	protected String getImprovedAuthorizationFailedMessage(String message, String user) {
		if (!StringUtils.containsIgnoreCase(message, "login") &&
			 !(StringUtils.containsIgnoreCase(message, "fehler") && StringUtils.containsIgnoreCase(message, "anmeldung")) &&  // DEU
			 !(StringUtils.containsIgnoreCase(message, "error") && StringUtils.containsIgnoreCase(message, "sesión")) &&  // ESP
			 !(StringUtils.containsIgnoreCase(message, "Échec") && StringUtils.containsIgnoreCase(message, "connexion")) &&  // FRA
			 !StringUtils.containsIgnoreCase(message, "Ошибка доступа")) {  // Russian
			message = "Login failed because of invalid credentials for user " + CliUtils.quoteString(user) + ". Exception: " + message;
		}
		return message;
	}

	/**
	 * Sends DELETE only when a session cookie is held. A 401 becomes a "no active session"
	 * message, and a client error becomes an "ignore" message. In both of those cases the local
	 * session is reset afterwards, while any other REST error propagates before the reset.
	 */
	public String logout() throws RemoteRestException, ClientException {
		String message = "";
		if (StringUtils.isNotBlank(getSessionCookie())) {
			try {
				setRequestType(RequestType.DELETE);
				setPostData((String)null);
				setParameters((String)null);
				makeRequest(getSessionRequest());
				// The message can contain the cookie value, which is why the debug output below
				// obscures cookie data.
				message = "Session logged out." + (StringUtils.isBlank(getSessionCookie()) ? "" : " Session was " + getSessionCookie() + ".");
			} catch (RemoteRestException exception) {
				if (getResponseCode() == 401) {
					message = "No active session to log out. Request ignored.";
				} else {
					throw exception;
				}
			} catch (ClientException exception) {
				message = "Ignore unexpected error logging out. Error: " + exception.getMessage() + ".";
			}
			if (client.getDebug()) {
				client.getOut().println(CliUtils.obscureCookieData(message));
			}
			resetSession();
		} else {
			message = "No active session to log out. Request ignored.";
		}
		return message;
	}
	
	/**
	 * Clearing webSudoDone lets the next login run web sudo again; webSudoFailed is left as it is.
	 */
	protected void resetSession() {
		if (client.getDebug()) client.getOut().println("reset session");
		setSessionCookie(null);
		setCrowdCookie(null);
		webSudoDone = false;
	}

	public String getLoginInfo() throws RemoteRestException, ClientException {
		RemoteLoginInfo info = getRemoteLoginInfo();
		return client.standardFinishNew("Data for user: " + client.getUser(), info.getFormattedOutput(client.getDateFormatHelper()));
	}

	/**
	 * A 401 on the session GET is rethrown as a REST error prefixed with "No active session.";
	 * other errors pass through unchanged.
	 */
	public RemoteLoginInfo getRemoteLoginInfo() throws RemoteRestException, ClientException {
		if ("anonymous".equals(client.getUser())) {
			throw new ClientException("LoginInfo not available for anonymous access.");
		}
		try {
			setRequestType(RequestType.GET);
			setPostData((String)null);
			setParameters((String)null);
			makeRequest(getSessionRequest());
		} catch (RemoteRestException exception) {
			if (getResponseCode() == 401) {
				throw new RemoteRestException("No active session. " + exception.getMessage());
			} else {
				throw exception;
			}
		}
		return new RemoteLoginInfo(getResponseJson(), true);
	}

	/**
	 * Runs only while web sudo has neither succeeded nor failed, and only when
	 * okToTryGaldalinClient allows it. It posts the password as a form through the client's
	 * separate request helper. A response URL containing "permissionViolation" marks a failure,
	 * which is thrown only when throwException is true. Otherwise the attempt counts as done and
	 * any new cookies are captured.
	 */
	public void webSudoLogin(boolean throwException) throws ClientException, RemoteRestException {
		if (!webSudoDone && !webSudoFailed && client.okToTryGaldalinClient()) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("webSudoPassword", client.getPassword());
			parameters.put("webSudoIsPost", "true");
			parameters.put("authenticate", "Confirm");
			try {
				DefaultRequestHelper helper = client.getPseudoRequestHelper();
				helper.setRequestType(RequestType.POST);
				helper.setContentType(RequestContentType.FORM_URL_ENCODED);
				helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1));
				helper.makeRequest("/secure/admin/WebSudoAuthenticate.jspa");
				if (helper.getResponseUrl().toString().contains("permissionViolation")) {
					String message = "WebSudo login failed with a permission violation. ";
					if (throwException) {
						webSudoFailed = true;
						throw new RemoteRestException(message);
					} else {
						if (client.getDebug()) client.getOut().println(message + " Continue as non-admin user.");
						webSudoFailed = true;
					}
				} else {
					webSudoDone = true;
					setInformationFromCookies(client.getCookieManager());
				}
			} catch (Exception exception) {
				// The guard at entry leaves webSudoFailed false, so this rethrow only fires for
				// the permission-violation exception thrown above. A 401 switches to basic
				// authentication, and any other exception is swallowed.
				if (webSudoFailed && throwException) throw (RemoteRestException) exception;
				if (exception instanceof RemoteNotAuthorizedException) {
					shouldUseBasicAuthentication = true;
					if (client.getVerbose()) client.getOut().println("Switch to basic authentication due to 401.");
				} else {
					if (client.getDebug()) client.getOut().println("Unexpected exception: " + exception.toString());
				}
			}
		}
	}

	
	/**
	 * Session request shared by login, logout and getRemoteLoginInfo.
	 */
	protected String getSessionRequest() {
		return "/session";
	}

}

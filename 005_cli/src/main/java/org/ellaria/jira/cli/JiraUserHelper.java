/*
 * Manages users and groups through a SOAP service, passing the token from the inherited getToken
 * on every call. The lookup methods turn certain failures into a false or null result. An
 * AxisFault whose fault string mentions NullPointerException counts as an absent user, and
 * RemoteValidationException counts as an absent group. The membership methods resolve both the
 * user and group objects first. They then ignore server errors saying the membership already
 * exists or is already absent, so repeating a call does not fail.
 */
package org.ellaria.jira.cli;

import java.io.PrintStream;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.ellaria.common.cli.AbstractUserHelper;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.soap.jira.JiraSoapService;
import org.ellaria.common.soap.jira.RemoteGroup;
import org.ellaria.common.soap.jira.RemotePermissionException;
import org.ellaria.common.soap.jira.RemoteUser;
import org.ellaria.common.soap.jira.RemoteValidationException;

public class JiraUserHelper extends AbstractUserHelper {

	protected PrintStream out = System.out;

	protected JiraSoapService service;

	public JiraUserHelper(JiraClient client, boolean verbose,
		JiraSoapService service) {

		super(client,verbose);
		this.service = service;
	}

	public boolean hasUser(final String userId) throws RemoteException {
		try {
			return (service.getUser(getToken(),userId) != null);
		} catch (AxisFault e) {
			// Any other fault is rethrown unchanged.
			if (!e.getFaultString().contains("NullPointerException")) throw e;
		}
		return false;
	}

	public boolean hasGroup(final String group) throws RemoteException {
		try {
			return (null != service.getGroup(getToken(),group));
		} catch (RemoteValidationException e) {
			// Nothing to do. Let method fall through and return false.
		}
		return false;
	}

	@Override
	public void addUserService(final String userId, final String userPassword,
		final String userEmail, final String userFullName)
			throws RemoteException, CliClient.ClientException {

		// An empty email is rejected before any remote call is made, but a null email passes this
		// check.
		if ("".equals(userEmail)) {
			throw new CliClient.ClientException("A non-blank userEmail is required.");
		}

		service.createUser(getToken(),userId,userPassword,
			userFullName,userEmail);
	}

	@Override
	public void removeUserService(final String userId)
		throws RemoteException, CliClient.ClientException {

		try {
			service.deleteUser(getToken(),userId);
		} catch (RemotePermissionException e) {
			throw new RemoteException("Remove user failed. Users who are " +
				"assignee or reporter for an issue cannot be removed.");
		}
	}

	@Override
	public void addGroupService(final String group)
		throws RemoteException, CliClient.ClientException {

		service.createGroup(getToken(),group,null);
	}

	@Override
	public void removeGroupService(final String group,
		final String defaultGroup) throws RemoteException,
			CliClient.ClientException {

		service.deleteGroup(getToken(),group,defaultGroup);
	}

	@Override
	public void addUserToGroupService(final String userId,
		final String group) throws RemoteException,
			CliClient.ClientException {

		// Unlike hasUser, this lookup lets an AxisFault propagate instead of treating it as an
		// unknown user.
		RemoteUser remoteUser = service.getUser(getToken(),userId);
		if (remoteUser == null) {
			throw new RemoteException("User: " + userId + " is not defined.");
		}

		RemoteGroup remoteGroup = null;
		try {
			remoteGroup = service.getGroup(getToken(),group);
		} catch (RemoteValidationException e) {
			// Nothing to do. An unknown group leaves remoteGroup null for the check below.
		}
		if (remoteGroup == null) {
			throw new RemoteException("Group: " + group + " is not defined.");
		}

		try {
			service.addUserToGroup(getToken(),remoteGroup,remoteUser);
		} catch (RemoteValidationException e) {
			if (!e.toString().contains("is already a member")) throw e;
		}
	}

	@Override
	public boolean removeUserFromGroupService(final String userId, final String group)
		throws RemoteException, CliClient.ClientException {

		// These checks run only when the JVM has assertions enabled.
		assert(userId != null);
		assert(group != null);

		boolean result = false;

		// Unlike addUserToGroupService, a RemoteValidationException from this group lookup
		// propagates to the caller.
		RemoteGroup remoteGroup = service.getGroup(getToken(),group);
		if (remoteGroup == null) {
			throw new RemoteException("Group: " + group + " is not defined.");
		}

		RemoteUser remoteUser = null;
		try {
			remoteUser = service.getUser(getToken(),userId);
		} catch (AxisFault e) {
			if (!e.getFaultString().contains("NullPointerException")) throw e;
		}

		// An unknown user prints a message and returns false rather than throwing. The method
		// returns true once removal is attempted, including when the user was not a member.
		if (remoteUser == null) {
			out.println("User: " + userId + " is not defined.");
		} else {
			try {
				service.removeUserFromGroup(getToken(),remoteGroup,remoteUser);
			} catch (RemoteValidationException e) {
				if (!e.toString().contains("is not a member")) throw e;
			}
			result = true;
		}

		return result;
	}
}

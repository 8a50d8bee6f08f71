/*
 * Implements the user and group operations of the shared user-helper base for a JIRA client,
 * passing most of them to the client's own user helper. Existence checks return false when the
 * user lookup gives null, or when the group lookup throws a not-found exception. Removing a user
 * from a group takes one of two routes. When the client's v70 flag is set, it uses the REST
 * client. Otherwise it runs a SOAP sequence that looks up the group and the user with the session
 * token and then removes the membership.
 */
package org.ellaria.jira.cli.helpers;

import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractUserHelper;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.soap.jira.RemoteGroup;
import org.ellaria.common.soap.jira.RemoteUser;
import org.ellaria.common.soap.jira.RemoteValidationException;
import org.ellaria.jira.cli.JiraClient;

public class CommonUserHelper extends AbstractUserHelper {

	/**
	 * Held as the concrete JiraClient type so that the JIRA-specific helpers, the SOAP service and
	 * the REST client can be reached; the constructor also hands the same client to the base
	 * class.
	 */
	protected JiraClient client;

	public CommonUserHelper(JiraClient client, boolean verbose) {
		super(client, verbose);
		this.client = client;
	}

	/**
	 * True only when the lookup yields a non-null user; any exception from the lookup propagates
	 * to the caller.
	 */
	@Override
	public boolean hasUser(String userName) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        return client.getUserHelper().getRemoteUser(userName, false) != null;
	}

	@Override
	public boolean hasGroup(String group) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// Only the not-found exception maps to false; any other remote failure still propagates.
		try {
			client.getUserHelper().getRemoteGroup(group);
			return true;
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException exception) {
			return false;
		}
	}

	@Override
	public void addUserService(String userName, String password, String email, String name, boolean sendNotification)
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// Only an empty string is rejected; a null email passes this check. The call below passes
		// name before email, the reverse of this method's parameter order.
		if ("".equals(email))
			throw new CliClient.ClientException("A non-blank userEmail is required.");
        client.getUserHelper().addUser(userName, password, name, email, sendNotification);
	}

	@Override
	public void removeUserService(String userName) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        client.getUserHelper().removeUser(userName);
	}

	@Override
	public void addGroupService(String group) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        client.getUserHelper().addGroup(group);
	}

	@Override
	public void removeGroupService(String group, String swapGroup) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        client.getUserHelper().removeGroup(group, swapGroup);
	}

	@Override
	public void addUserToGroupService(String userName, String group) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        client.getUserHelper().addUserToGroup(userName, group);
	}

	@Override
	public boolean removeUserFromGroupService(String userName, String group)
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		boolean success = false;
		// REST route: success is true whenever the call returns without an exception.
		if (client.v70) {
			client.getRestClient().removeUserFromGroup(userName, group);
			success = true;
		} else {
            // These asserts run only when the JVM has assertions enabled; otherwise null arguments
            // go straight to the SOAP calls.
            assert(userName != null);
            assert(group != null);
			RemoteGroup remoteGroup = client.getSoapService().getGroup(client.getToken(), group);
            if (remoteGroup == null) {
                throw new RemoteException("Group: " + group + " is not defined.");
            }
            RemoteUser remoteUser = null;
			try {
				remoteUser = client.getSoapService().getUser(client.getToken(), userName);
			} catch (AxisFault exception) {
				// A SOAP fault whose text mentions NullPointerException is taken to mean the user
				// does not exist, which leaves remoteUser null; any other fault is rethrown.
				if (!exception.getFaultString().contains("NullPointerException")) {
					throw exception;
				}
			}
            if (remoteUser == null) {
                // A missing user is reported on the client's output rather than thrown, and the
                // method then returns false.
                client.getOut().println("User: " + userName + " is not defined.");
            } else {
    			try {
                    client.getSoapService().removeUserFromGroup(
                            client.getToken(),
                            remoteGroup,
                            remoteUser);
    			} catch (RemoteValidationException exception) {
    				// A validation error saying the user is not a member is swallowed, so removing
    				// a non-member still returns true.
    				if (!exception.toString().contains("is not a member")) {
    					throw exception;
    				}
    			}
    			success = true;
			}
		}
		return success;
	}
}

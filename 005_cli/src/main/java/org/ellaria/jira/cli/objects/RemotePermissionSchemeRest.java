/*
 * Wraps a permission scheme built either from JSON or from a SOAP RemoteScheme, and can hand back
 * a SOAP RemotePermissionScheme for calls that need one.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.soap.jira.RemotePermissionScheme;
import org.ellaria.common.soap.jira.RemoteScheme;

public class RemotePermissionSchemeRest extends RemoteSchemeRest {

    private static final long serialVersionUID = 1L;

    RemotePermissionScheme soapScheme;

    public RemotePermissionSchemeRest(JSONObject jsonScheme) {
        super(jsonScheme, "PermissionScheme");
    }

    /**
     * The scheme type is always set to "PermissionScheme", whatever type the given RemoteScheme
     * carries.
     */
    public RemotePermissionSchemeRest(RemoteScheme remoteScheme) {
        super(remoteScheme.getDescription(), remoteScheme.getId(), remoteScheme.getName(), "PermissionScheme");

        // Only an object that is already a RemotePermissionScheme is kept. Any other scheme is
        // rebuilt later by getRemotePermissionSchemeSoap.
        if (remoteScheme instanceof RemotePermissionScheme)
            soapScheme = (RemotePermissionScheme)remoteScheme;
    }

    /**
     * Builds the SOAP object once and caches it in soapScheme. Later changes to the name or
     * description are not copied into an already cached object.
     */
    public RemotePermissionScheme getRemotePermissionSchemeSoap() {
        if (soapScheme == null) {
            soapScheme = new RemotePermissionScheme();
            soapScheme.setId(getId());
            soapScheme.setName(getName());
            soapScheme.setDescription(getDescription());
            soapScheme.setType("PermissionScheme");
        }

        return soapScheme;
    }

}

package org.ellaria.common.cli.objects;

import org.json.simple.JSONObject;

/**
 * A user of a cloud site, as its account's managed profile describes it.
 */
public class RemoteUserCloud {
    protected final JSONObject json;

    public RemoteUserCloud(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}

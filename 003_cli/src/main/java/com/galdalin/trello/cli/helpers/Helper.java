package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

//
// Superclass for groups of methods for interacting with Trello.
//
public class Helper {

    //
    // Properties.
    //
    protected TrelloClient client;

    //
    // Constructor.
    //
    Helper(TrelloClient client) {
        this.client = client;
    }

    //
    // Is this an id string?
    //
    protected boolean isId(String value) {
        // The cheap length check runs before the regex; a null value throws NullPointerException.
        return (value.length() == 24) && client.getIdPattern().matcher(value).matches();
    }

    //
    // Get standard parameter map with key and token.
    //
    public Map<String, String> getStandardParameterMap() {
        // A new map on every call, so callers can add their own parameters without affecting other
        // requests.
        Map<String, String> parameterMap = new HashMap<String, String>();

        parameterMap.put("key", client.getKey());
        parameterMap.put("token", client.getToken());

        return parameterMap;
    }

    //
    // Standard post json object.
    //
    protected JSONObject getStandardPostJson() {
        JSONObject postJson = new JSONObject();

        // POST requests carry key and token in the body instead of as URL parameters.
        postJson.put("key", client.getKey());
        postJson.put("token", client.getToken());

        return postJson;
    }

    //
    // Getters.
    //
    public TrelloClient getClient() {
        return client;
    }
}

// End Helper.java

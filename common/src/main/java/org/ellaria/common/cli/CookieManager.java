/*
 * Collects cookie name and value pairs from the Set-Cookie headers of URL connection responses
 * into an insertion-ordered map; a later cookie with the same name replaces the earlier value.
 */
package org.ellaria.common.cli;

import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies servers set, by name.
 */
public class CookieManager {
    protected final Map<String, String> cookies = new LinkedHashMap<String, String>();

    public Map<String, String> getCookies() {
        return cookies;
    }

    /** Keeps the cookies of the response's Set-Cookie headers. */
    public void storeCookies(URLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    // Attributes after the first semicolon are dropped, so "a=b; Path=/" keeps
                    // "a=b".
                    String pair = value.split(";", 2)[0];
                    int index = pair.indexOf('=');
                    // Skips pairs with no '=' or an empty name.
                    if (index > 0) {
                        cookies.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
                    }
                }
            }
        }
    }
}

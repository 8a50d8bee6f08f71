/*
 * Base helper holding the CLI client given to its package-private constructor.
 */
package com.galdalin.csv.cli.helper;

import org.ellaria.common.cli.CliClient;

public class Helper {
    protected CliClient client = null;

    Helper(CliClient client) {
        this.client = client;
    }
    
}

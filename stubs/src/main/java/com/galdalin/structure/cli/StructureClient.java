package com.galdalin.structure.cli;

import org.ellaria.common.cli.Base;
import org.ellaria.stubs.OtherProductClient;

/**
 * Stand-in for the Structure client that the Jira client loads by name and asks, as a runner,
 * whether it takes an action. It takes none and offers no services.
 */
public class StructureClient extends OtherProductClient {

    public StructureClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "structure";
    }
}

package org.ellaria.common.cli;

/**
 * Context shared by a client and the clients it makes for a target server, the app manager and
 * other products.
 */
public class Base {
}

package org.ellaria.common.cli;

/**
 * Base of the classes that hold a client's option names.
 */
public class Options {
}

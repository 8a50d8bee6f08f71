package org.ellaria.common.cli;

/**
 * Logger in the style of SLF4J for the helpers: "{}" in a message takes the next argument.
 * Debug and info lines are written to the client's output with --debug, warnings and errors
 * with --verbose or --debug.
 */
public class Log {
    protected final CliClient client;

    public Log(CliClient client) {
        this.client = client;
    }

    public boolean isDebugEnabled() {
        return client.getDebug();
    }

    public boolean isInfoEnabled() {
        return client.getDebug();
    }

    public void debug(String format, Object... arguments) {
        if (isDebugEnabled()) {
            client.getOut().println(format(format, arguments));
        }
    }

    public void info(String format, Object... arguments) {
        debug(format, arguments);
    }

    public void warn(String format, Object... arguments) {
        if (client.getVerbose()) {
            client.getOut().println(format(format, arguments));
        }
    }

    public void error(String format, Object... arguments) {
        warn(format, arguments);
    }

    protected static String format(String format, Object... arguments) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        int argument = 0;
        for (int index = format.indexOf("{}"); index >= 0 && argument < arguments.length; index = format.indexOf("{}", start)) {
            builder.append(format, start, index).append(arguments[argument++]);
            start = index + 2;
        }
        builder.append(format.substring(start));
        if (argument < arguments.length && arguments[arguments.length - 1] instanceof Throwable) {
            builder.append(' ').append(arguments[arguments.length - 1]);
        }
        return builder.toString();
    }
}

package com.galdalin.slack.cli;

import com.galdalin.slack.cli.helpers.ChatHelper;
import com.galdalin.slack.cli.helpers.Helper;
import com.galdalin.slack.cli.helpers.UserHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;

/**
 * Send lines read from input to Slack as messages.
 */
public class MessageProcessor {
    static final String START_LINE_LOG = "@log";
    /**
     * Matches the first line of a standard log entry. One form is a timestamp with a comma and
     * three-digit milliseconds. The other is letters, a dot, and later the word "exception" with
     * an optional colon. The (?i) makes the rest of the pattern case-insensitive, so
     * "java.lang.IllegalStateException: boom" starts a block.
     */
    static String START_LINE_LOG_REGEX = "(?:(?:\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3})|(?:(?i)[a-z]+\\..*exception:{0,1})).*";
    static int MESSAGE_INTERVAL = 200;

    protected ChatHelper chatHelper;
    protected UserHelper userHelper;
    protected BufferedReader input;
    protected Pattern pattern;
    protected Pattern blockStartPattern;
    protected Pattern excludePattern;
    protected String replace;
    protected String name;
    protected String messageFormat;
    protected String color;
    protected String errorColor;
    protected boolean notify;
    protected int numberSent = 0;
    protected int numberSinceLastMessage = 0;
    protected boolean doChannel;
    protected boolean doBlocking = false;
    protected StringBuilder builder = new StringBuilder();
    protected PrintStream out;
    protected boolean usingStandardLog;

    /**
     * Construct a message processor. The helper is either a chat helper
     * (messages go to a channel) or a user helper (messages go to a user).
     *
     * @param helper        chat or user helper.
     * @param name          channel or username.
     * @param pattern       include lines matching the regular expression.
     * @param replace       replacement for the first match.
     * @param messageFormat message format.
     * @param color         message color.
     * @param notify        send notification for channel messages.
     */
    public MessageProcessor(Helper helper, String name, Pattern pattern, String replace, String messageFormat, String color, boolean notify) {
        // Any helper that is not a ChatHelper is cast to UserHelper, so another Helper type fails
        // here with ClassCastException.
        doChannel = (helper instanceof ChatHelper);

        if (doChannel) {
            this.chatHelper = (ChatHelper) helper;
        } else {
            this.userHelper = (UserHelper) helper;
        }

        this.pattern = pattern;
        this.replace = replace;
        this.name = name;
        this.messageFormat = messageFormat;
        this.color = color;
        // Error color equals the normal color unless setUsingStandardLog finds the color blank.
        this.errorColor = color;
        this.notify = notify;
    }

    /**
     * Set block starting pattern. Lines are grouped into blocks, each sent as
     * one message. The value @log selects the standard log line pattern.
     *
     * @param blockStartRegex regular expression for start of block.
     * @throws java.util.regex.PatternSyntaxException if there is a syntax error.
     */
    protected void setBlockStartPattern(String blockStartRegex) {
        if (StringUtils.isNotBlank(blockStartRegex)) {
            // Must run before compiling because it picks which regex is compiled. It reads color,
            // so the constructor must have set that first. "@log" is compared ignoring case.
            setUsingStandardLog(blockStartRegex.equalsIgnoreCase(START_LINE_LOG));
            // If compilation throws, doBlocking stays false.
            blockStartPattern = Pattern.compile(usingStandardLog ? START_LINE_LOG_REGEX : blockStartRegex);
            doBlocking = true;
        }
    }

    /**
     * Set pattern for lines to exclude.
     *
     * @param excludeRegex regular expression for excluded lines.
     * @throws java.util.regex.PatternSyntaxException if there is a syntax error.
     */
    protected void setExcludePattern(String excludeRegex) {
        if (StringUtils.isNotBlank(excludeRegex)) {
            excludePattern = Pattern.compile(excludeRegex);
        }
    }

    /**
     * Set buffered reader used for message input.
     *
     * @param bufferedReader buffered reader.
     */
    protected void setBufferedReader(BufferedReader bufferedReader) {
        this.input = bufferedReader;
    }

    /**
     * Set output log file.
     *
     * @param out output stream.
     */
    protected void setOutLog(PrintStream out) {
        this.out = out;
    }

    /**
     * Set log style to plain or standard log.
     *
     * @param value true if using standard log, false if simple input.
     */
    protected void setUsingStandardLog(boolean value) {
        this.usingStandardLog = value;

        if (usingStandardLog) {
            if (StringUtils.isBlank(color)) {
                errorColor = "red";
            }
        }
    }

    /**
     * Return output log.
     */
    protected PrintStream getOutLog() {
        return out;
    }

    /**
     * Return number of messages sent.
     */
    protected int getNumberSent() {
        return numberSent;
    }

    /**
     * Return true if blocking is being used to determine send message boundaries.
     */
    protected boolean areBlocking() {
        return doBlocking;
    }

    /**
     * Send data from a buffered reader.
     *
     * @throws org.ellaria.common.cli.CliClient.ClientException       on error.
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException   on remote REST error.
     * @throws java.io.IOException on read error.
     */
    protected void sendFromReader() throws CliClient.ClientException, CliClient.RemoteRestException, IOException {
        boolean useReplace = StringUtils.isNotBlank(replace);
        boolean startBlock;
        boolean includeLine;
        String line;
        String nextLine = input.readLine();
        boolean inBlock = false;

        while (nextLine != null) {
            // Strip off all trailing white space.
            line = StringUtils.stripEnd(nextLine, null);
            nextLine = input.readLine();
            // empty lines are not included unless inside a block.
            includeLine = !line.equals("");
            // Without blocking every line counts as a block start, so each included line goes out
            // as its own message.
            startBlock = !this.doBlocking;

            if (includeLine) {
                if (this.doBlocking && blockStartPattern.matcher(line).matches()) {
                    startBlock = true;
                }

                // With no include pattern every non-empty line is kept. Otherwise the whole line
                // must match, and the replacement rewrites the line from its first match, with
                // $1-style group references.
                includeLine = (pattern == null);

                if (!includeLine) {
                    Matcher matcher = pattern.matcher(line);
                    includeLine = matcher.matches();

                    if (includeLine && useReplace) {
                        line = matcher.replaceFirst(replace);
                    }
                }
            }

            // A start line that fails the filters leaves inBlock false, so its whole block is
            // dropped until the next start line.
            if (startBlock) {
                inBlock = includeLine;
            }

            // Lines inside a kept block are kept even when empty or not matching the include
            // pattern. The replacement applies only to lines that matched.
            if (!startBlock && inBlock) {
                includeLine = true;
            }

            // For a block start, the previous block is sent before the start line is added, so
            // that line opens the next message. Without blocking, the line is added first and sent
            // at once.
            boolean addAfter = this.doBlocking && inBlock;

            if (includeLine && !addAfter) {
                addLine(line);
            }

            if (startBlock) {
                send();
            }

            if (includeLine && addAfter) {
                // The last block stays in builder when input ends, and a later send() is needed to
                // deliver it.
                addLine(line);
            }
        }
    }

    /**
     * Add the specified line to the message builder.
     *
     * @param line line to add.
     */
    protected void addLine(String line) {
        // Excluded lines are dropped even inside a kept block. The whole line must match the
        // exclude pattern.
        if (excludePattern == null || !excludePattern.matcher(line).matches()) {
            builder.append(line).append('\n');
        }
    }

    /**
     * Send message to Slack.
     *
     * @throws org.ellaria.common.cli.CliClient.ClientException     on error.
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException on remote REST error.
     */
    protected void send() throws CliClient.ClientException, CliClient.RemoteRestException {
        // An empty builder sends nothing and leaves the counters unchanged.
        if (builder.length() > 0) {
            if (doChannel) {
                chatHelper.send(name, builder.toString(), messageFormat, isErrorMessage() ? this.errorColor : this.color, this.notify);
            } else {
                userHelper.sendMessage(name, builder.toString(), messageFormat);
            }

            numberSent++;
            numberSinceLastMessage++;
            // Cleared only after the helper returns, so on an exception the text stays buffered
            // and uncounted.
            builder.setLength(0);

            // Progress is logged every MESSAGE_INTERVAL messages: with 200, after the 200th, the
            // 400th, and so on.
            if (numberSinceLastMessage >= MESSAGE_INTERVAL) {
                numberSinceLastMessage = 0;
                logInformation(numberSent + " messages sent so far.");
            }
        }
    }

    /**
     * Return true if using the standard log and the message contains
     * " ERROR", " FATAL" or the word Exception after its start.
     */
    protected boolean isErrorMessage() {
        // indexOf > 0 ignores a match at offset 0. ERROR and FATAL must be preceded by a space,
        // while Exception may touch other text.
        return usingStandardLog && (builder.indexOf(" ERROR") > 0 || builder.indexOf(" FATAL") > 0 || builder.indexOf("Exception") > 0);
    }

    /**
     * Log information to the log file.
     *
     * @param info information message.
     */
    protected void logInformation(String info) {
        if (this.out != null) {
            this.out.println(info);
        }
    }
}

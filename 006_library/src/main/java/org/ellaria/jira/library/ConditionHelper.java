/*
 * Checks up to two conditions read from the workflow args held by the replace helper and decides
 * whether processing may go on. Each condition's pattern and value are first passed through the
 * replace helper's findReplace; the pattern is compiled, literally if so flagged, and the value is
 * tested by full match or by search. A successful matcher is handed back to the replace helper
 * under its condition number. A reverse flag inverts the outcome, and the first failing condition
 * or invalid pattern ends the check with false.
 */
package org.ellaria.jira.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper used inside components looking at conditions.
 */
public class ConditionHelper {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Shared with the caller: it supplies the args, performs substitutions and receives the
     * matchers of successful conditions.
     */
    protected final DefaultReplaceHelper replaceHelper;

    /**
     * Use this constructor
     * @param replaceHelper contains information about user input and replace values.
     */
    public ConditionHelper(DefaultReplaceHelper replaceHelper) {
        this.replaceHelper = replaceHelper;
    }

    /**
     * verifyConditions checks the condition values against condition patterns and, if
     * 'and conditions' are met, returns true
     * @return if conditions match
     */
    public boolean verifyConditions() {
        // Keys ending in 1 and 2 define the two conditions; index 0 holds condition 1 and index 1
        // holds condition 2.
        final String[] conditionPattern = {(String)
            (replaceHelper.getArgs().get("field.conditionPattern1")),
            (String) (replaceHelper.getArgs().get("field.conditionPattern2"))
        };

        final String[] conditionPatternFound = {replaceHelper.findReplace(conditionPattern[0]),
            replaceHelper.findReplace(conditionPattern[1])
        };

        final String[] conditionValue = {(String)
            (replaceHelper.getArgs().get("field.conditionValue1")),
            (String) (replaceHelper.getArgs().get("field.conditionValue2"))
        };

        // A flag is on only when its arg is exactly "1"; an absent arg or any other text leaves it
        // off.
        final Boolean[] conditionExact = {
            "1".equals(replaceHelper.getArgs().get("field.conditionExact1")),
            "1".equals(replaceHelper.getArgs().get("field.conditionExact2"))
        };

        final Boolean[] conditionLiteral = {
            "1".equals(replaceHelper.getArgs().get("field.conditionLiteral1")),
            "1".equals(replaceHelper.getArgs().get("field.conditionLiteral2"))
        };

        final Boolean[] conditionReverse = {
            "1".equals(replaceHelper.getArgs().get("field.conditionReverse1")),
            "1".equals(replaceHelper.getArgs().get("field.conditionReverse2"))
        };

        // A null entry means the condition has no pattern and is skipped during matching.
        final Pattern[] conditionPatternCompiled = {null, null};

        boolean okToContinue = true;

        // All patterns are compiled before any matching, so an invalid regex stops the check
        // before any matcher is registered.
        for (int i = 0; okToContinue && i < conditionPattern.length; i++) {
            if (StringUtils.isNotEmpty(conditionPatternFound[i])) {
                try {
                    conditionPatternCompiled[i] =
                            Pattern.compile(
                                    conditionPatternFound[i], conditionLiteral[i] ? Pattern.LITERAL : 0);
                } catch (IllegalArgumentException e) {
                    okToContinue = false;
                    log.error("Invalid condition regex: {}, error: {}", conditionPatternFound[i], e.toString());
                }
            }
        }

        for (int i = 0; okToContinue && i < conditionPattern.length; i++) {
            final String value = replaceHelper.findReplace(conditionValue[i]);

            // scope for debugging. Which value before replace and which value is used
            log.debug("Value before replace: {}, after replace: {}", conditionValue[i], value);
            log.debug("Pattern before replace: {}, after replace: {}", conditionPattern[i], conditionPatternCompiled[i]);

            // An empty pattern yields no matcher, leaving okToContinue unchanged; with both
            // patterns empty the method returns true.
            final Matcher m =
                    conditionPatternCompiled[i] == null ? null : conditionPatternCompiled[i].matcher(value);

            if (m != null) {
                // Exact needs the whole value to match, otherwise any substring will do: pattern
                // "ab" on value "cabd" is found but does not match.
                final boolean okMatch = conditionExact[i] ? m.matches() : m.find();
                if (okMatch) {
                    log.debug("matcher found, groups: {}", m.groupCount());
                    // The matcher is stored under the condition number (1 or 2), even for a
                    // reverse condition that then fails.
                    replaceHelper.addMatcher(i + 1, m);
                    okToContinue = !conditionReverse[i];
                } else {
                    // A non-matching value passes only when the condition is reversed.
                    okToContinue = conditionReverse[i];
                }

                if (log.isInfoEnabled()) {
                    log.info(
                            "Condition value: '{}' "
                                    + (okMatch
                                    ? conditionExact[i] ? "matches" : "found"
                                    : conditionExact[i] ? "does not match" : "not found")
                                    + " for condition pattern: '{}'."
                                    + (conditionLiteral[i] ? " Literal condition." : "")
                                    + (conditionReverse[i] ? " Reverse condition." : "")
                                    + ((okToContinue) ? "" : " Do not continue."),
                            value,
                            conditionPatternCompiled[i]);
                } // if log info
            } // if m
        } // for

        return okToContinue;
    }
}

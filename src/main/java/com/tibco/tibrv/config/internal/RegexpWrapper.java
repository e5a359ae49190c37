package com.tibco.tibrv.config.internal;

import java.util.regex.PatternSyntaxException;

/** This wrapper turns invalid regular expression errors into
 *  IllegalArgumentException. */
public class RegexpWrapper {

    /** Splits a string around matches of a regular expression using String.split().
     * @param input The string to split.
     * @param regex The regular expression to compile.
     * @return The array of tokens.
     * @throws IllegalArgumentException If the regular expression is not valid.
     */
    public static String[] split(final String input, final String regex)
        throws IllegalArgumentException {
        try {
            // String.split drops trailing empty tokens: "a,b,," split on "," gives ["a", "b"]. A
            // null input throws NullPointerException, which is not wrapped.
            return input.split(regex);
        } catch (PatternSyntaxException e) {
            // Only the message is kept; it holds the pattern and the error index.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Replaces every match of a regular expression using String.replaceAll().
     *  @param input The string to process.
     *  @param regex The regular expression to compile.
     *  @param newstr The replacement string.
     *  @return The result string.
     *  @throws IllegalArgumentException If the regular expression is not valid.
     */
    public static String replaceAll(final String input, final String regex, final String newstr)
        throws IllegalArgumentException {
        try {
            // In newstr, "$" and "\" refer to groups and escapes, not literal characters.
            return input.replaceAll(regex, newstr);
        } catch (final PatternSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}

/*
 * Matches the trimmed text against one pattern; null fails, as does whitespace or a second "@",
 * and every dot-separated domain label must be non-empty.
 */
package com.renrilin.validation.rules;

import java.util.regex.Pattern;

/** Whether a text has the shape of an email address: a local part, "@", and a domain with a dot. */
public final class EmailRule {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$");

    private EmailRule() { }

    public static boolean isValidEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }
}

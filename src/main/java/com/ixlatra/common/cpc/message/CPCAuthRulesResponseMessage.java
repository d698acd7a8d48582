/*
 * Wraps the rules in a response that also carries its base's error set.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.AuthorizeRules;

/**
 * The authority's sign-in rules.
 */
public class CPCAuthRulesResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 1L;

    private final AuthorizeRules rules;

    public CPCAuthRulesResponseMessage(final AuthorizeRules rules) {
        this.rules = rules;
    }

    public AuthorizeRules getRules() {
        return rules;
    }

    @Override
    public String toString() {
        // Closes the bracket that the base toString leaves open after its errors.
        return super.toString() + ", rules=" + rules + "]";
    }
}

/*
 * Checks that AlertModel reports whether its contents changed. addReplace returns true only when
 * an alert of a kind not yet held goes in, and false when one of the same kind is swapped in
 * place. remove returns whether an alert with that GUID was there to take out.
 */
package com.ixlatra.service.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import org.junit.jupiter.api.Test;

class AlertModelTest {
    @Test
    void addReplaceAndRemoveReportWhetherTheAlertsChanged() {
        AlertModel alerts = new AlertModel();
        assertTrue(alerts.addReplace(new HelpWelcomeAlert()));
        // The same kind again replaces it without a change.
        assertFalse(alerts.addReplace(new HelpWelcomeAlert()));
        assertTrue(alerts.addReplace(new ReassignIdentityAlert()));

        assertTrue(alerts.remove(HelpWelcomeAlert.GUID));
        assertFalse(alerts.remove(HelpWelcomeAlert.GUID));
        // Once removed, the same kind counts as new again.
        assertTrue(alerts.addReplace(new HelpWelcomeAlert()));
    }
}

/*
 * Collects the fields of a status message from the app, the version constants, the JVM locale and
 * the host's OS information, in one synchronous call.
 */
package com.renrilin.service.app;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.service.RuntimeCmd;

import java.util.Locale;

/** Builds the agent's status from the app: its identity, version, locale, authorization and user. */
public class ApplicationStatusMessageBuildCmd implements RuntimeCmd<ApplicationStatusMessage> {

    @Override
    public ApplicationStatusMessage run(CPService app) {
        // The user is read once. When the app has none, the username, first name and last name are
        // all sent as null, while the other fields are still filled in.
        User user = app.getMyUser();
        // The hostname comes from the OsInfoUtil that DependencyInjectionBridge supplies, not from
        // the app. The locale is the JVM default's string form, for example en_US.
        return new ApplicationStatusMessage(app.getMyGuid(), CPVersion.getProductVersion(), CPVersion.getBuildNumber(),
                Locale.getDefault().toString(), app.getModel().isAuthorized(),
                DependencyInjectionBridge.getDependency(OsInfoUtil.class).getOsHostname(),
                user == null ? null : user.getUsername(), user == null ? null : user.getFirstName(),
                user == null ? null : user.getLastName());
    }
}

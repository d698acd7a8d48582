/*
 * Runs ServiceModelService on a real UniversalStorageService kept in a JUnit temp dir. One run
 * fills the model, saves it and stops both services; a second start on the same dir must read back
 * the same state. A second test calls deauthorize on a model built without any storage. The
 * config-path system property is pointed at the temp dir on each start and put back after each
 * test.
 */
package com.ixlatra.service.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemPropertiesService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.migration.AuthorizedDeviceMigrationResult;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceModelServiceTest {
    private static final String CONF = "c42.app.conf.path";
    /**
     * Captured when the test instance is built, before start() overwrites the property.
     */
    private final String savedConf = System.getProperty(CONF);

    @TempDir
    Path tmp;
    private UniversalStorageService udb;

    @AfterEach
    void restore() {
        // System.setProperty throws on a null value, so an originally unset property is cleared
        // instead.
        if (savedConf == null) {
            System.clearProperty(CONF);
        } else {
            System.setProperty(CONF, savedConf);
        }
    }

    /** Starts a UDB in the temp dir and a model service on it, as the platform tier would. */
    private ServiceModelService start() {
        // Both starts in one test resolve the same temp dir, so the second run reads what the
        // first wrote.
        System.setProperty(CONF, tmp.resolve("conf").toString());
        udb = new UniversalStorageService(new LevelDbObfuscator(new byte[32]), new AgentPaths(),
            new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        // The storage is running before the model service is built on it.
        udb.startAsync().awaitRunning();
        ServiceModelService service = new ServiceModelService(udb);
        service.startAsync().awaitRunning();
        return service;
    }

    private void stop(ServiceModelService service) {
        // Stops in reverse order of start: the model service before the storage under it.
        service.stopAsync().awaitTerminated();
        udb.stopAsync().awaitTerminated();
    }

    @Test
    void modelIsReadBackAfterRestart() {
        ServiceModelService first = start();
        ServiceModel model = first.getModel();
        model.getSocial().setMyComputer(new Computer(7, "laptop", "SN1", "127.0.0.1", 4242, null));
        model.getSocial().update(3, 1000L, List.of(new User(3, "ann@example.com", "Ann", "Lee")),
            List.of(new Computer(1, "authority", null, "127.0.0.1", 4282, null)), Map.of(1L, 500L), Map.of(), Map.of(), true);
        model.setAuthorized(true);
        model.getAppState().setReauthorizeInterval(3600000L);
        // Written through the injected interface, read through the app's model: one state.
        first.getAppState().setReauthorizeError(AuthorizedDeviceMigrationResult.LOGIN_FAILED);
        model.getAlerts().addReplace(new DuplicateIdentityAlert());
        model.getReplaceDeviceModel().setInProgress(true);
        // Written explicitly before the stop, so the second start has this state to load.
        model.save();
        stop(first);

        ServiceModelService second = start();
        ServiceModel back = second.getModel();
        // Authorization and the reauthorize flag come back after the restart, but being
        // authenticated does not.
        assertTrue(back.isAuthorized());
        assertTrue(back.isReauthorize());
        assertFalse(back.isAuthenticated());
        assertEquals(model.getAppState().getLastAuthorizedTime(), back.getAppState().getLastAuthorizedTime());
        assertEquals(3600000L, back.getAppState().getReauthorizeInterval());
        assertEquals(AuthorizedDeviceMigrationResult.LOGIN_FAILED, back.getAppState().getReauthorizeError());
        assertEquals("ann@example.com", back.getSocial().getMyUser().getUsername());
        assertEquals("laptop", back.getSocial().getMyComputer().getName());
        // getCPC gives the authority computer, guid 1 in the update, as address and port joined by
        // a colon.
        assertEquals("127.0.0.1:4282", back.getSocial().getCPC().getFullAddress());
        assertEquals(1000L, back.getSocial().getSocialNetworkDate());
        // false means an alert of this kind was already loaded, so the saved alert survived the
        // restart.
        assertFalse(back.getAlerts().addReplace(new DuplicateIdentityAlert()));
        assertTrue(back.getReplaceDeviceModel().isInProgress());
        stop(second);
    }

    @Test
    void deauthorizeKeepsThisComputerAndTheAuthority() {
        // Built directly with an empty lambda, so no storage service is started for this test.
        ServiceModel model = new ServiceModel(() -> { });
        SocialNetworkModel social = model.getSocial();
        social.setMyComputer(new Computer(7, "laptop", "SN1", "127.0.0.1", 4242, null));
        social.update(3, 1000L, List.of(new User(3, "ann@example.com", null, null)),
            List.of(new Computer(1, "authority", null, "127.0.0.1", 4282, null), new Computer(9, "desk", null, "10.0.0.9", 4242, null)),
            Map.of(), Map.of(), Map.of(), true);
        model.setAuthorized(true);

        // Clears the network date, the user's details and other computers such as guid 9. It keeps
        // this computer (guid 7) and the authority (guid 1).
        model.deauthorize();

        assertFalse(model.isAuthorized());
        assertEquals(0L, social.getSocialNetworkDate());
        // A user object is still returned after deauthorize, but its username is null.
        assertEquals(null, social.getMyUser().getUsername());
        assertEquals(null, social.getComputer(9));
        assertEquals(7, social.getMyComputer().getGuid());
        assertEquals(1, social.getCPC().getGuid());
    }
}

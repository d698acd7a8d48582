/*
 * Exercises the two device migration clients over HTTP against the authority server set up by
 * MigrationFixture. The self-service client uses a RestRequestService built by Guice from the
 * fixture's storage, config and paths. It takes a user token on each call. The authorized client
 * uses AuthorityRestRequesterProvider and sends whatever token was last set on it. Each test gets
 * its own fixture in a temp folder, which tearDown closes.
 */
package com.lorbetec.service.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixlatra.service.IServiceConfig;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.rest.AuthorityRestRequesterProvider;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.crypto.jce.JcaCryptoFallback;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.service.rest.PlainRestRequesterFactory;
import com.renrilin.service.rest.RestRequestService;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.inject.Guice;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration clients against the authority stand-in's HTTP side. */
class DeviceMigrationClientsTest {
    /**
     * Computer GUIDs of the existing device and the new one; the clients take the old one as the
     * string "100".
     */
    private static final long OLD = 100L;
    private static final long NEW = 200L;

    private MigrationFixture fixture;
    private DeviceMigrationSelfServiceClient selfService;
    private AuthorityRestRequesterProvider requesters;
    private DeviceMigrationAuthorizedClient authorized;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new MigrationFixture(tmp);
        // The injector binds only what RestRequestService needs, and the proxy evaluator from
        // MigrationFixture.fake answers every call with null.
        selfService = new DeviceMigrationSelfServiceClient(Guice.createInjector(b -> {
            b.bind(UniversalStorageService.class).toInstance(fixture.udb);
            b.bind(IServiceConfig.class).toInstance(fixture.serviceConfig);
            b.bind(AgentPaths.class).toInstance(fixture.paths);
            b.bind(IRestRequesterBuilderFactory.class).annotatedWith(PlainRestRequesterFactory.class).to(RestRequesterBuilderFactory.class);
            b.bind(ICode42CryptoFallback.class).to(JcaCryptoFallback.class);
            b.bind(ProxyAutoConfigEvaluator.class).toInstance(MigrationFixture.fake(ProxyAutoConfigEvaluator.class, name -> null));
        }).getInstance(RestRequestService.class));
        // This provider starts without an auth token, so authorized calls fail until setAuthToken
        // is called.
        requesters = new AuthorityRestRequesterProvider(fixture.serviceConfig, new RestRequesterBuilderFactory());
        authorized = new DeviceMigrationAuthorizedClient(requesters);
    }

    @AfterEach
    void tearDown() {
        fixture.close();
    }

    @Test
    void selfServiceCheckOffersTheUsersDevicesAndTheFlagGivesAMigration() {
        String userToken = fixture.token(OLD, true);

        // NEW is unknown to the user, so the user is asked to choose, and the only candidate
        // offered is device 100.
        SelfServiceCheckOutcome.Success choose = (SelfServiceCheckOutcome.Success) selfService.checkSelfServiceMigration(userToken, NEW);
        assertEquals(SelfServiceCheckStatus.SELECTION_REQUIRED, choose.getResponse().getStatus());
        assertEquals(List.of("100"), choose.getResponse().getDevices().stream().map(SelfServiceDeviceDto::getComputerGuid).toList());
        SelfServiceCheckOutcome.Success known = (SelfServiceCheckOutcome.Success) selfService.checkSelfServiceMigration(userToken, OLD);
        // A GUID the user already has proceeds without migration.
        assertEquals(SelfServiceCheckStatus.PROCEED, known.getResponse().getStatus());
        assertEquals(SelfServiceProceedReason.GUID_ALREADY_EXISTS, known.getResponse().getReason());

        // Flagging returns a non-blank migration id, after which the new GUID's check reports the
        // migration as pending.
        String migration = selfService.flagForSelfServiceMigration(userToken, "100", NEW);
        assertFalse(migration == null || migration.isBlank());
        SelfServiceCheckOutcome.Success pending = (SelfServiceCheckOutcome.Success) selfService.checkSelfServiceMigration(userToken, NEW);
        assertEquals(SelfServiceProceedReason.PROACTIVE_MIGRATION_PENDING, pending.getResponse().getReason());

        // An unknown token gives RequestFailed carrying the HTTP status, compared here by equals.
        assertEquals(new SelfServiceCheckOutcome.RequestFailed(401), selfService.checkSelfServiceMigration("not-a-token", NEW));
        // Flagging a device the user does not have yields null rather than an exception.
        assertNull(selfService.flagForSelfServiceMigration(userToken, "999", NEW));
    }

    @Test
    void aLoggedInDeviceListsItsCandidatesAndFlagsOne() {
        // Called only for its effect on the fixture; the returned token is dropped, and the
        // listing fails because the provider still has no token.
        fixture.token(OLD, true);
        assertEquals(CandidatesStatus.FETCH_FAILED, authorized.listCandidateDevices().getStatus());
        requesters.setAuthToken(fixture.token(NEW, false));

        DeviceMigrationCandidatesResult candidates = authorized.listCandidateDevices();
        assertEquals(CandidatesStatus.NORMAL, candidates.getStatus());
        // The candidate list gives device names; only the old device is listed.
        assertEquals(List.of("pc-100"), candidates.getDevices().stream().map(DeviceMigrationCandidate::getName).toList());

        String migration = authorized.flagForAuthorizedMigration("100");
        assertFalse(migration == null || migration.isBlank());
        DeviceMigrationCandidatesResult pending = authorized.listCandidateDevices();
        assertEquals(CandidatesStatus.PENDING, pending.getStatus());
        // After flagging, the listing reports PENDING and the same migration id that flagging
        // returned.
        assertEquals(migration, pending.getDeviceMigrationGuid());
        // Flagging the device's own GUID gives null.
        assertNull(authorized.flagForAuthorizedMigration("200"));
    }
}

/*
 * Feeds SocialNetworkModel the contents of CPCSocialNetworkChangedMessage instances through
 * update, then checks its lookups. These cover this computer, the authority from getCPC, other
 * computers by guid, the current user and the network date. A message with reset false adds to the
 * known network, while reset true replaces it. This computer, set once through setMyComputer,
 * survives both.
 */
package com.ixlatra.service.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SocialNetworkModelTest {
    /**
     * Unpacks the message into update's arguments. userId selects which listed user getMyUser
     * returns.
     */
    private static void apply(SocialNetworkModel social, int userId, CPCSocialNetworkChangedMessage msg) {
        social.update(userId, msg.getSocialNetworkDate(), msg.getUsers(), msg.getComputers(), msg.getTargetComputerUsages(),
            msg.getBackupSetIdPlanUids(), msg.getPlanUidDestinationIds(), msg.isReset());
    }

    @Test
    void answersFromTheNetworkTheAuthoritySent() {
        SocialNetworkModel social = new SocialNetworkModel();
        social.setMyComputer(new Computer(7, "laptop", "SN1", "127.0.0.1", 4242, null));
        // Before any network: this computer is known, the authority is a placeholder.
        assertEquals("laptop", social.getComputer(7).getName());
        // Before any update the authority is a placeholder with guid 0.
        assertEquals(0, social.getCPC().getGuid());

        apply(social, 3, new CPCSocialNetworkChangedMessage(1000L, List.of(new User(3, "ann@example.com", "Ann", "Lee")),
            List.of(new Computer(1, "authority", null, "127.0.0.1", 4282, null), new Computer(9, "desk", "SN9", "10.0.0.9", 4242, 5L)),
            Map.of(), Map.of(), Map.of(), true));
        // The computer with guid 1 from the list is now reported as the authority.
        assertEquals(1, social.getCPC().getGuid());
        // This computer is not in the message's list, yet it is still returned.
        assertEquals(7, social.getMyComputer().getGuid());
        // The last Computer constructor argument (5L) comes back as the node guid.
        assertEquals(5L, social.getComputer(9).getNodeGuid());
        assertEquals("ann@example.com", social.getMyUser().getUsername());
        assertEquals(1000L, social.getSocialNetworkDate());

        // An update adds to the network and keeps the authority; a reset replaces it.
        apply(social, 3, new CPCSocialNetworkChangedMessage(2000L, List.of(),
            List.of(new Computer(11, "tablet", null, "10.0.0.11", 4242, null)), Map.of(), Map.of(), Map.of(), false));
        // The incremental update names no authority, so the previous one (guid 1) stays.
        assertEquals(1, social.getCPC().getGuid());
        assertEquals("desk", social.getComputer(9).getName());
        assertEquals("tablet", social.getComputer(11).getName());

        apply(social, 3, new CPCSocialNetworkChangedMessage(3000L, List.of(new User(3, "ann@example.com", null, null)),
            List.of(new Computer(2, "authority2", null, "127.0.0.2", 4282, null)), Map.of(), Map.of(), Map.of(), true));
        assertEquals(2, social.getCPC().getGuid());
        // The reset dropped computer 9 and switched the authority to guid 2, but this computer is
        // kept.
        assertNull(social.getComputer(9));
        assertEquals("laptop", social.getMyComputer().getName());
    }
}

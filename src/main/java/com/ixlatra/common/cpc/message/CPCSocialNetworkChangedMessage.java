/*
 * Copies every list and map into unmodifiable collections when it is built, then serves them
 * through getters and through a lookup of one user by id.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.renrilin.messaging.peer.PeerMessage;

import java.util.List;
import java.util.Map;

/**
 * The part of the authority's social network this computer sees: users, computers and backup targets.
 */
public class CPCSocialNetworkChangedMessage extends PeerMessage {
    private static final long serialVersionUID = 1L;

    private final long socialNetworkDate;
    private final List<User> users;
    private final List<Computer> computers;
    private final Map<Long, Long> targetComputerUsages;
    private final Map<Long, String> backupSetIdPlanUids;
    private final Map<String, List<Long>> planUidDestinationIds;
    private final boolean reset;

    /**
     * @param targetComputerUsages bytes stored per target computer guid
     * @param backupSetIdPlanUids the plan uid of each backup set id
     * @param planUidDestinationIds the destination ids of each plan uid
     * @param reset whether this replaces the whole network rather than updating it
     */
    public CPCSocialNetworkChangedMessage(final long socialNetworkDate, final List<User> users, final List<Computer> computers,
                                          final Map<Long, Long> targetComputerUsages, final Map<Long, String> backupSetIdPlanUids,
                                          final Map<String, List<Long>> planUidDestinationIds, final boolean reset) {
        this.socialNetworkDate = socialNetworkDate;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
        // or a null element, so callers must pass empty lists rather than null.
        this.users = List.copyOf(users);
        this.computers = List.copyOf(computers);
        // Map.copyOf likewise rejects null maps, keys and values; the copy is shallow, so the
        // inner destination-id lists stay the caller's own objects.
        this.targetComputerUsages = Map.copyOf(targetComputerUsages);
        this.backupSetIdPlanUids = Map.copyOf(backupSetIdPlanUids);
        this.planUidDestinationIds = Map.copyOf(planUidDestinationIds);
        this.reset = reset;
    }

    /**
     * The user with this id, or null when the network holds none.
     */
    public User getUser(final int userId) {
        // Scans the users in order and returns the first with a matching id, so a duplicate id
        // yields the earlier entry.
        return users.stream().filter(u -> u.getUserId() == userId).findFirst().orElse(null);
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public List<User> getUsers() {
        // Unmodifiable; adding to it throws UnsupportedOperationException.
        return users;
    }

    public List<Computer> getComputers() {
        return computers;
    }

    public Map<Long, Long> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    public Map<Long, String> getBackupSetIdPlanUids() {
        return backupSetIdPlanUids;
    }

    public Map<String, List<Long>> getPlanUidDestinationIds() {
        return planUidDestinationIds;
    }

    public boolean isReset() {
        return reset;
    }

    @Override
    public String toString() {
        // Leaves out the three maps and prints the users and computers through their own toString.
        return "CPCSocialNetworkChangedMessage[date=" + socialNetworkDate + ", users=" + users + ", computers=" + computers + ", reset=" + reset + "]";
    }
}

/*
 * Keeps the social network as volatile maps that the synchronized writers never change in place.
 * update, setMyComputer and clear each build fresh maps and then swap the fields, so the
 * unsynchronized getters read one whole map at a time. update either replaces everything (reset)
 * or merges by key, and all three writers carry this computer's entry forward. myGuid and cpcGuid
 * are keys into the computers map, and getMyUser and getCPC fall back to placeholders when their
 * key is missing. getTargetComputerUsages joins the usage, plan and destination maps into
 * TargetComputerUsage values.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of the authority's social network this computer knows: the users and computers it sees,
 * which user is logged in here, which computer is this one and which is the authority, and the
 * backup targets. This computer is in it from the start, so a login can describe it.
 */
public class SocialNetworkModel {
    /**
     * Set by every update and reset to 0 by clear.
     */
    private volatile long socialNetworkDate;
    /**
     * Key into users; clear resets it to 0, so getMyUser then falls back to an unnamed user with
     * id 0.
     */
    private volatile int myUserId;
    /**
     * Key of this computer in computers; 0 until setMyComputer runs, and clear leaves it as it is.
     */
    private volatile long myGuid;
    /**
     * Key of the authority in computers; clear does not reset it, which is how clear can keep the
     * authority's entry.
     */
    private volatile long cpcGuid;
    private volatile Map<Integer, User> users = Map.of();
    private volatile Map<Long, Computer> computers = Map.of();
    /**
     * Target computer guid to archive bytes; each key becomes one TargetComputerUsage.
     */
    private volatile Map<Long, Long> targetComputerUsages = Map.of();
    private volatile Map<Long, String> backupSetIdPlanUids = Map.of();
    /**
     * Plan uid to the guids of the target computers it backs up to, matched against the keys of
     * targetComputerUsages.
     */
    private volatile Map<String, List<Long>> planUidDestinationIds = Map.of();

    /**
     * Applies the network the authority sent. A reset replaces the whole network and its first
     * computer is the authority; an update only adds to and replaces in it. This computer stays in
     * it either way.
     */
    public synchronized void update(int userId, long socialNetworkDate, List<User> users, List<Computer> computers,
                                    Map<Long, Long> targetComputerUsages, Map<Long, String> backupSetIdPlanUids,
                                    Map<String, List<Long>> planUidDestinationIds, boolean reset) {
        // All maps are filled before any field is assigned, so a reader never sees a half-applied
        // network.
        final Map<Integer, User> newUsers = new LinkedHashMap<>();
        final Map<Long, Computer> newComputers = new LinkedHashMap<>();
        final Map<Long, Long> newUsages = new LinkedHashMap<>();
        final Map<Long, String> newPlanUids = new LinkedHashMap<>();
        final Map<String, List<Long>> newDestinations = new LinkedHashMap<>();
        // On reset the new maps start empty and the first computer listed is taken as the
        // authority; with an empty computer list cpcGuid keeps its old value.
        if (reset) {
            if (!computers.isEmpty()) {
                cpcGuid = computers.get(0).getGuid();
            }
        } else {
            newUsers.putAll(this.users);
            newComputers.putAll(this.computers);
            newUsages.putAll(this.targetComputerUsages);
            newPlanUids.putAll(this.backupSetIdPlanUids);
            newDestinations.putAll(this.planUidDestinationIds);
            // On a merge the authority is taken from the list only while none is known, so a later
            // update never moves it.
            if (cpcGuid == 0 && !computers.isEmpty()) {
                cpcGuid = computers.get(0).getGuid();
            }
        }
        // Incoming entries replace existing ones with the same key; within one list a later
        // duplicate wins.
        users.forEach(u -> newUsers.put(u.getUserId(), u));
        computers.forEach(c -> newComputers.put(c.getGuid(), c));
        // Read from the old map before the swap: after a reset newComputers starts empty, so this
        // is what puts this computer back; putIfAbsent lets an entry the authority sent under
        // myGuid win over the local one.
        final Computer me = this.computers.get(myGuid);
        if (me != null) {
            newComputers.putIfAbsent(myGuid, me);
        }
        // These three only gain or replace keys here; only a reset or clear removes a key.
        newUsages.putAll(targetComputerUsages);
        newPlanUids.putAll(backupSetIdPlanUids);
        newDestinations.putAll(planUidDestinationIds);

        this.myUserId = userId;
        this.socialNetworkDate = socialNetworkDate;
        this.users = newUsers;
        this.computers = newComputers;
        this.targetComputerUsages = newUsages;
        this.backupSetIdPlanUids = newPlanUids;
        this.planUidDestinationIds = newDestinations;
    }

    /**
     * Makes the given computer this one, in place of the one that was this computer before (its
     * guid changes when the identity does).
     */
    public synchronized void setMyComputer(Computer me) {
        // Example: myGuid is 5 and me has guid 7, so entry 5 is removed and 7 added; when both
        // guids are equal the entry is just replaced.
        final Map<Long, Computer> newComputers = new LinkedHashMap<>(computers);
        newComputers.remove(myGuid);
        newComputers.put(me.getGuid(), me);
        myGuid = me.getGuid();
        computers = newComputers;
    }

    /**
     * Forgets what the authority sent except this computer and the authority.
     */
    synchronized void clear() {
        // Only these two entries survive, and both guids stay set, so getMyComputer and getCPC
        // still resolve after a clear.
        final Map<Long, Computer> kept = new LinkedHashMap<>();
        // When myGuid equals cpcGuid the same entry is put twice, which leaves one entry.
        for (long guid : new long[] { myGuid, cpcGuid }) {
            final Computer computer = computers.get(guid);
            if (computer != null) {
                kept.put(guid, computer);
            }
        }
        socialNetworkDate = 0;
        myUserId = 0;
        users = Map.of();
        computers = kept;
        targetComputerUsages = Map.of();
        backupSetIdPlanUids = Map.of();
        planUidDestinationIds = Map.of();
    }

    /**
     * 0 when the authority sent no network yet.
     */
    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    /**
     * Null when the network holds no such user.
     */
    public User getUser(int userId) {
        return users.get(userId);
    }

    /**
     * The user logged in here; never null: before a login it is a user without a name.
     */
    public User getMyUser() {
        // The volatile id is read once so the lookup and the fallback use the same value.
        final int userId = myUserId;
        final User user = users.get(userId);
        return user != null ? user : new User(userId, null, null, null);
    }

    /**
     * Null when the network holds no such computer.
     */
    public Computer getComputer(long guid) {
        return computers.get(guid);
    }

    /**
     * This computer; null only until the app has set it.
     */
    public Computer getMyComputer() {
        return computers.get(myGuid);
    }

    /**
     * The authority; never null: before the first network it is a computer with guid 0 and no
     * address.
     */
    public Computer getCPC() {
        // The placeholder is a new object on each call with guid 0.
        final Computer cpc = computers.get(cpcGuid);
        return cpc != null ? cpc : new Computer(0L, null, null, null, 0, null);
    }

    /**
     * The plan uid of each of this device's backup set ids.
     */
    public Map<Long, String> getBackupSetIdPlanUids() {
        return backupSetIdPlanUids;
    }

    /**
     * The destination ids of each plan uid.
     */
    public Map<String, List<Long>> getPlanUidDestinationIds() {
        return planUidDestinationIds;
    }

    /**
     * This computer's archives at its backup targets. A plan that names a target as one of its destinations is
     * backed up into that archive.
     */
    public synchronized Collection<TargetComputerUsage> getTargetComputerUsages() {
        // Inverts backup set id to plan uid; putIfAbsent keeps the first id in iteration order, so
        // {11→"p", 12→"p"} gives "p"→11.
        final Map<String, Long> backupSetIds = new LinkedHashMap<>();
        backupSetIdPlanUids.forEach((backupSetId, planUid) -> backupSetIds.putIfAbsent(planUid, backupSetId));
        final List<TargetComputerUsage> usages = new ArrayList<>();
        // One usage per target, holding the plans whose destination list contains that target.
        // Example: usages {7:100}, destinations {"p":[7,9], "q":[9]} gives target 7 the plan p
        // only; a target no plan names gets an empty plan list.
        targetComputerUsages.forEach((targetGuid, archiveBytes) -> {
            final List<TargetComputerUsage.Plan> plans = new ArrayList<>();
            planUidDestinationIds.forEach((planUid, destinationIds) -> {
                if (destinationIds.contains(targetGuid)) {
                    // A plan uid with no backup set id mapped to it gets a null id, which Plan
                    // exposes as an empty Optional.
                    final Long backupSetId = backupSetIds.get(planUid);
                    plans.add(new TargetComputerUsage.Plan(PlanUid.of(planUid), backupSetId == null ? null : BackupSetId.of(backupSetId)));
                }
            });
            // The source is always this computer's guid, 0 before setMyComputer.
            usages.add(new TargetComputerUsage(myGuid, targetGuid, archiveBytes, plans));
        });
        return usages;
    }

    @Override
    public String toString() {
        // Goes through the getters, so a missing user or authority prints as its placeholder.
        return "SocialNetworkModel[date=" + socialNetworkDate + ", myUser=" + getMyUser() + ", myComputer=" + getMyComputer()
            + ", cpc=" + getCPC() + ", users=" + users.values() + ", computers=" + computers.values()
            + ", targetComputerUsages=" + targetComputerUsages + ", backupSetIdPlanUids=" + backupSetIdPlanUids
            + ", planUidDestinationIds=" + planUidDestinationIds + "]";
    }
}

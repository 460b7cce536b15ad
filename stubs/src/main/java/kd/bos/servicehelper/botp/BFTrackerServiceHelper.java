/*
 * Stand-in for the host platform (kd.bos), which can't be had here: the links between bills made
 * from one another (source to target), kept in the in-memory store.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.HostStore;
import kd.bos.host.HostStore.Link;

public class BFTrackerServiceHelper {

    /** The bills made from these bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Link link : HostStore.links()) {
            if (link.source().equals(entity) && Arrays.asList(ids).contains(link.sourceId())) {
                targets.computeIfAbsent(link.target(), k -> new HashSet<>()).add(link.targetId());
            }
        }
        return targets;
    }

    /** The bills these bills were made from, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (Link link : HostStore.links()) {
            if (link.target().equals(entity) && Arrays.asList(ids).contains(link.targetId())) {
                sources.computeIfAbsent(link.source(), k -> new HashSet<>()).add(link.sourceId());
            }
        }
        return sources;
    }

    public static void saveRelation(String srcEntity, long srcId, String targetEntity, long targetId) {
        HostStore.links().add(new Link(srcEntity, srcId, targetEntity, targetId));
    }

    /** Removes the links from source srcId into the target bill; a null srcEntity means any. */
    public static void deleteRelation(String srcEntity, long srcId, String targetEntity, long targetId) {
        HostStore.links().removeIf(l -> (srcEntity == null || l.source().equals(srcEntity)) && l.sourceId() == srcId
                && l.target().equals(targetEntity) && l.targetId() == targetId);
    }
}

/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: bill links, read and
 * written through the host's link store.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class TmcBotpHelper {

    /** For each bill that has direct source bills of the included (and not excluded) entities: its sources by entity. */
    public static Map<Long, Map<String, Set<Long>>> getDirtSourceBillIdMap(String entity, List<Long> ids,
            Set<String> excludeSourceEntitys, Set<String> includeSourceEntitys) {
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>();
        for (Long id : ids) {
            Map<String, Set<Long>> sources = new HashMap<>(BFTrackerServiceHelper.findSourceBills(entity, new Long[]{id}));
            sources.keySet().removeIf(e -> includeSourceEntitys != null && !includeSourceEntitys.contains(e)
                    || excludeSourceEntitys != null && excludeSourceEntitys.contains(e));
            if (!sources.isEmpty()) {
                result.put(id, sources);
            }
        }
        return result;
    }

    /** Removes the link from source srcId, of any entity, into the target bill. */
    public static void deleteRation(String targetEntity, long srcId, long targetId) {
        BFTrackerServiceHelper.deleteRelation(null, srcId, targetEntity, targetId);
    }

    public static void saveRelation(String srcEntity, long srcId, String targetEntity, long targetId) {
        BFTrackerServiceHelper.saveRelation(srcEntity, srcId, targetEntity, targetId);
    }

    public static Long[] getTargetBillIds(String srcEntity, Object srcId, String targetEntity) {
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity,
                new Long[]{((Number) srcId).longValue()});
        return targets.getOrDefault(targetEntity, new HashSet<>()).toArray(new Long[0]);
    }
}

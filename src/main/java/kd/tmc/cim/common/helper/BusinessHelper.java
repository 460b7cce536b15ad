/*
 * Lookups on the links from bills to the bills made from them (downstream bills).
 */
package kd.tmc.cim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class BusinessHelper {

    /**
     * For each bill that has direct downstream bills: their ids by entity.
     *
     * @param targetEntitys the downstream entities to look at; null for all
     */
    public static Map<Long, Map<String, Set<Long>>> getTargetBillIdMap(String entity, List<Long> ids, Set<String> targetEntitys) {
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>();
        for (Long id : ids) {
            Map<String, Set<Long>> targets = new HashMap<>(BFTrackerServiceHelper.findTargetBills(entity, new Long[]{id}));
            if (targetEntitys != null) {
                targets.keySet().retainAll(targetEntitys);
            }
            if (!targets.isEmpty()) {
                result.put(id, targets);
            }
        }
        return result;
    }

    /**
     * For each bill that has direct downstream bills: a message naming them, by bill number where
     * the bill is found.
     */
    public static Map<Long, String> checkDirtTargetBills(String entity, List<Long> ids, Set<String> targetEntitys) {
        Map<Long, String> msgs = new HashMap<>();
        getTargetBillIdMap(entity, ids, targetEntitys).forEach((id, targets) -> {
            StringJoiner names = new StringJoiner("、");
            targets.forEach((target, targetIds) -> targetIds.forEach(targetId -> {
                DynamicObject bill = TmcDataServiceHelper.loadSingle(targetId, target);
                names.add(bill == null || bill.getString("billno") == null ? target + " " + targetId : bill.getString("billno"));
            }));
            msgs.put(id, ResManager.loadKDString("存在下游单据%s，请先删除下游单据。", "BusinessHelper_1", "tmc-cim-common", names.toString()));
        });
        return msgs;
    }
}

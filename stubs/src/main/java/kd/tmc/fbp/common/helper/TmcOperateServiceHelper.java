/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: runs an operation through
 * the host's executor and throws with the messages when it refuses a bill.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationExecutor;

public class TmcOperateServiceHelper {

    public static void execOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        Map<DynamicObject, List<String>> refused = OperationExecutor.execute(entity, operationKey, ids, option);
        if (!refused.isEmpty()) {
            throw new KDBizException(refused.values().stream().flatMap(List::stream).collect(Collectors.joining(" ")));
        }
    }

    /** The flag asks the host to skip its interactive confirmations, which this host has none of. */
    public static void execOperate(String operationKey, String entity, Object[] ids, OperateOption option, boolean ignoreInteraction) {
        execOperate(operationKey, entity, ids, option);
    }
}

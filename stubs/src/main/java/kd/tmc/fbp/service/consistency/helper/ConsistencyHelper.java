/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the distributed-transaction
 * service, a plain stand-in that records each request in the host's log so that a run prints it.
 */
package kd.tmc.fbp.service.consistency.helper;

import kd.bos.host.HostStore;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;

public class ConsistencyHelper {

    public static void registerConsistencyService(RecPayConsistencyCtx context, ConsistencySceneEnum scene) {
        HostStore.log("consistency register " + scene + " " + context);
    }

    public static void asyncDeleteRecPayInfo(RecPayConsistencyCtx context, ConsistencySceneEnum scene) {
        HostStore.log("consistency deleterecpay " + scene + " " + context);
    }
}

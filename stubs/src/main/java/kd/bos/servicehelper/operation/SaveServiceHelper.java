/*
 * Stand-in for the host platform (kd.bos), which can't be had here: writes bills into the in-memory
 * store. save and update do the same here.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            HostStore.save(bill);
        }
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}

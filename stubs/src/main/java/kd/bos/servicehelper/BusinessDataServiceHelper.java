/*
 * Stand-in for the host platform (kd.bos), which can't be had here: loads whole bills from the
 * in-memory store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The bills that meet the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        HostStore.find(entity, filters, null).forEach(r -> bills.put(r.getPkValue(), r.copy()));
        return bills;
    }
}

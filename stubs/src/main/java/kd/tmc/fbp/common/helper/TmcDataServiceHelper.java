/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: loads whole bills from the
 * host's in-memory store. Each load hands out copies; a missing bill loads as null.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostStore;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return HostStore.find(entity, filters, null).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return Arrays.stream(ids).map(id -> HostStore.load(type.getName(), id))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] bills = load(entity, fields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return HostStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return HostStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return HostStore.load(type.getName(), pk);
    }
}

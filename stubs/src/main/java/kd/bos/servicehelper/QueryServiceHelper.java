/*
 * Stand-in for the host platform (kd.bos), which can't be had here: queries on the in-memory store.
 * A query gives flat rows holding just the named fields: a reference field gives its pk, a dotted
 * field the value it leads to.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : HostStore.find(entity, filters, orderBy)) {
            DynamicObject flat = new DynamicObject(entity);
            for (String field : fields.split(",")) {
                flat.set(field.trim(), QFilter.pk(row.get(field.trim())));
            }
            result.add(flat);
        }
        return result;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return HostStore.find(entity, filters, orderBy).stream()
                .limit(top < 0 ? Long.MAX_VALUE : top)
                .map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }
}

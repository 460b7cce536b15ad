/*
 * Stand-in for the host platform (kd.bos), which can't be had here: collection helpers.
 */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}

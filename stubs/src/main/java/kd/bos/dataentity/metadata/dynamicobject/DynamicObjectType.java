/*
 * Stand-in for the host platform (kd.bos), which can't be had here: the type of a data entity,
 * known here only by its entity name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

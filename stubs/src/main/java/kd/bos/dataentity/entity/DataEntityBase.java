/*
 * Stand-in for the host platform (kd.bos), which can't be had here: the base of every data entity.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    /** The primary key: the entity's id field. */
    public abstract Object getPkValue();
}

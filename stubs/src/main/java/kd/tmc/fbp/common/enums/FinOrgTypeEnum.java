/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the type of a financial institution; a clearing house is a settlement centre.
 */
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    CLEARINGHOUSE("clearinghouse");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

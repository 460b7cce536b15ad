/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the status of a bill: saved, submitted, audited.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

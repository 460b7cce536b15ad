/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the bank status of a bill sent to a bank; TS, the trade succeeded.
 */
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

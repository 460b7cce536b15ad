/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the investment type of a
 * deposit variety: large certificate, notice deposit, structured deposit.
 */
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    huge("huge"), notice("notice"), structure("structure");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isNotice(String value) {
        return notice.value.equals(value);
    }

    public static boolean isStructure(String value) {
        return structure.value.equals(value);
    }
}

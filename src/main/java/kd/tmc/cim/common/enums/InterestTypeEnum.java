/*
 * The interest type of a deposit; RANGE is range revenue, which only structured deposits may use.
 */
package kd.tmc.cim.common.enums;

public enum InterestTypeEnum {
    RANGE("range");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isRange(String value) {
        return RANGE.value.equals(value);
    }
}

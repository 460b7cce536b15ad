/*
 * The write-off status of an interest accrual bill; NO_WRITEOFF is not written off.
 */
package kd.tmc.cim.common.enums;

public enum WriteOffStatusEnum {
    NO_WRITEOFF("no");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

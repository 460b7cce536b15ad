/*
 * The operation type of an interest accrual bill; PREINT is an accrual.
 */
package kd.tmc.cim.common.enums;

public enum PreIntOperateTypeEnum {
    PREINT("preint");

    private final String value;

    PreIntOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * How far a deposit application has been handled by deposit bills, or whether it was charged back.
 */
package kd.tmc.cim.common.enums;

public enum DepositApplyStatusEnum {
    UNHANDLE("unhandle"), HANDING("handing"), PARTHANDLED("parthandled"), HANDLED("handled"), CHARGEBACK("chargeback");

    private final String value;

    DepositApplyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

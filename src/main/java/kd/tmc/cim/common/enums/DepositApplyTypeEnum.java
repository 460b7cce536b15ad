/*
 * The type of a deposit application: a deposit, an agreement deposit, or a release.
 */
package kd.tmc.cim.common.enums;

public enum DepositApplyTypeEnum {
    DEPOSIT("deposit"), AGREE("agree"), RELEASE("release");

    private final String value;

    DepositApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDeposit(String value) {
        return DEPOSIT.value.equals(value);
    }

    public static boolean isAgree(String value) {
        return AGREE.value.equals(value);
    }
}

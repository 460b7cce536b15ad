/*
 * The type of a wealth-product application: a purchase or a redemption.
 */
package kd.tmc.cim.common.enums;

public enum FinApplyTypeEnum {
    PURCHASE("purchase"), REDEEM("redeem");

    private final String value;

    FinApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

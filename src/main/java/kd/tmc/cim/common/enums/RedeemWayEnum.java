/*
 * How a wealth product is redeemed: by amount or by copies.
 */
package kd.tmc.cim.common.enums;

public enum RedeemWayEnum {
    amount_redeem("amount_redeem"), copies_redeem("copies_redeem");

    private final String value;

    RedeemWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * The sort of a deposit revenue bill: plain revenue, revenue on release, revenue on renewal.
 */
package kd.tmc.cim.common.enums;

public enum RevenueSortEnum {
    revenue("revenue"), redeem_revenue("redeem_revenue"), redeposit_revenue("redeposit_revenue");

    private final String value;

    RevenueSortEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

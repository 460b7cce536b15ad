/*
 * The business status of a deposit or subscription: subscribing, in force, partly released, ended, pledged.
 */
package kd.tmc.cim.common.enums;

public enum FinServiceStatusEnum {
    subscribe_ing("subscribe_ing"), subscribe_done("subscribe_done"), subscribe_part("subscribe_part"), subscribe_end("subscribe_end"), pledge_ing("pledge_ing");

    private final String value;

    FinServiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPledgeIng(String value) {
        return pledge_ing.value.equals(value);
    }
}

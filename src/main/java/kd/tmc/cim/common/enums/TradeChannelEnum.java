/*
 * The trade channel of a bill; ONLINE trades through the bank, anything else is offline.
 */
package kd.tmc.cim.common.enums;

public enum TradeChannelEnum {
    ONLINE("online");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOnLine(String value) {
        return ONLINE.value.equals(value);
    }
}

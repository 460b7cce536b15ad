/*
 * What happens to a wealth product at expiry; PRINCIPALINTREDEPOSIT renews principal and interest.
 */
package kd.tmc.cim.common.enums;

public enum ExpireRedepositTypeEnum {
    PRINCIPALINTREDEPOSIT("principalint");

    private final String value;

    ExpireRedepositTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * The execution status of an agreement deposit; NORMAL is in force.
 */
package kd.tmc.cim.common.enums;

public enum AgreeDepositStatusEnum {
    NORMAL("normal");

    private final String value;

    AgreeDepositStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

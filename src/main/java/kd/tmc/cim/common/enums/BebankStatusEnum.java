/*
 * The status a bank reports for a bill sent to it: trade succeeded, failed, or still in process.
 */
package kd.tmc.cim.common.enums;

public enum BebankStatusEnum {
    TS("TS"), TF("TF"), TP("TP");

    private final String value;

    BebankStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether the value is one of these statuses. */
    public static boolean contains(String value) {
        for (BebankStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return true;
            }
        }
        return false;
    }
}

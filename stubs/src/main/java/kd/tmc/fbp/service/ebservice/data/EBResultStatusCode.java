/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: how a bank-service call
 * ended.
 */
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ERROR, ROLLBACK
}

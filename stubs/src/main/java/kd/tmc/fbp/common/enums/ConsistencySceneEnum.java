/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the scenes under which the
 * distributed-transaction service is asked for work.
 */
package kd.tmc.fbp.common.enums;

public enum ConsistencySceneEnum {
    DEPOSIT_ASYNCPUSHPAY, DPOSIT_DELETEPAY, RELEASE_ASYNCPUSHREC
}

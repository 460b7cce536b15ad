/*
 * The callback that the cim module hands to the distributed-transaction service when it registers
 * the push of deposit and release bills to the cash system; the service names it in its records.
 */
package kd.tmc.cim.mservice.consistency.callback;

public class PushCasBillDtxCallback {
}

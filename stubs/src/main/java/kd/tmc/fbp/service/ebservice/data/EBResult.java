/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the answer of a
 * bank-service call.
 */
package kd.tmc.fbp.service.ebservice.data;

public class EBResult {

    private final EBResultStatusCode statusCode;
    private final String errMsg;

    public EBResult(EBResultStatusCode statusCode, String errMsg) {
        this.statusCode = statusCode;
        this.errMsg = errMsg;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}

/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the base of an operation
 * service. The host's executor hands in the operation's variables, calls process on the bills that
 * passed the validators, does the operation's own effect, then calls beforeCommit.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    private Map<String, String> operationVariable = new HashMap<>();

    /** The fields loaded with the bills: the base fields, to which a service adds its own. */
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }
}

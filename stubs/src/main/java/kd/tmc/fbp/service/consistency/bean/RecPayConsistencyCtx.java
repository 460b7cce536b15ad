/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: a request to the
 * distributed-transaction service about the payment or receipt info of some bills.
 */
package kd.tmc.fbp.service.consistency.bean;

import java.util.List;

public class RecPayConsistencyCtx {

    private List<Object> businessIds;
    private Object callback;
    private String bizEntityName;
    private String recPayName;
    private String transHandleName;

    public static RecPayConsistencyCtx newInstance() {
        return new RecPayConsistencyCtx();
    }

    public RecPayConsistencyCtx setBusinessIds(List<Object> businessIds) {
        this.businessIds = businessIds;
        return this;
    }

    public RecPayConsistencyCtx setCallback(Object callback) {
        this.callback = callback;
        return this;
    }

    public RecPayConsistencyCtx setBizEntityName(String bizEntityName) {
        this.bizEntityName = bizEntityName;
        return this;
    }

    public RecPayConsistencyCtx setRecPayName(String recPayName) {
        this.recPayName = recPayName;
        return this;
    }

    public RecPayConsistencyCtx setTransHandleName(String transHandleName) {
        this.transHandleName = transHandleName;
        return this;
    }

    /** The entity names, ids and callback class that were set. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (bizEntityName != null) {
            text.append(bizEntityName).append(' ');
        }
        text.append(businessIds);
        if (recPayName != null) {
            text.append(" recpay ").append(recPayName);
        }
        if (transHandleName != null) {
            text.append(" transhandle ").append(transHandleName);
        }
        if (callback != null) {
            text.append(" callback ").append(callback.getClass().getName());
        }
        return text.toString();
    }
}

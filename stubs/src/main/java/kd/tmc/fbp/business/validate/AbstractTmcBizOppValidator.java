/*
 * Stand-in for the treasury base (kd.tmc.fbp), which can't be had here: the base of an operation
 * validator. The host's executor hands in the operation's option, calls validate, and drops the
 * bills that got an error message.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    private OperateOption option = OperateOption.create();
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** The fields loaded with the bills: the base fields, to which a validator adds its own. */
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}

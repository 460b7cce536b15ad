/*
 * Save check for agreement deposits: enddate must be strictly later than startdate. A bill missing
 * either date passes, and equal dates are rejected. Unlike its parent, it runs only this one
 * check.
 */
package kd.tmc.cim.bussiness.validate.consistence;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AgreeDepositConsistenceSaveValidator extends ConsistenceSaveValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("enddate");
        selector.add("startdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each entity is checked on its own, and an error on one bill does not stop the loop.
        for (ExtendedDataEntity extendData : dataEntity) {
            this.validateEnddate(extendData);
        }
    }

    private void validateEnddate(ExtendedDataEntity extendData) {
        DynamicObject bill = extendData.getDataEntity();
        Date endDate = bill.getDate("enddate");
        Date startDate = bill.getDate("startdate");
        // The comparison runs only when both dates are present; otherwise no message is added.
        if (!EmptyUtil.isAnyoneEmpty(endDate, startDate)) {
            if (endDate.compareTo(startDate) <= 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("“协议结束日期”应晚于“协议开始日期”。",
                        "AgreeDepositSaveValidator_1", "tmc-cim-business"));
            }
        }

    }


}

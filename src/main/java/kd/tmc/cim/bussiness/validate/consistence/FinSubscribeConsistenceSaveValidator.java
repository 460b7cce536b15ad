/*
 * Checks a financial subscription bill at save time. It adds value date, expiry date, planned
 * revenue, copies, iopv and the expiry redeposit flag to the parent's field list. It then runs
 * three checks from the parent on each record, in order.
 */
package kd.tmc.cim.bussiness.validate.consistence;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

/**
 * <p>理财申购单-保存校验器
 *
 */
public class FinSubscribeConsistenceSaveValidator extends ConsistenceSaveValidator{
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        //业务日期
        selector.add("valuedate");
        selector.add("expiredate");
        selector.add("planrevenue");
        selector.add("buycopies");

        selector.add("iopv");

        selector.add("expireredeposit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            // The three checks are inherited, and each adds its own messages without stopping the
            // next.
            validateValueDate(dataEntity);
            validateIntDate(dataEntity);
            validateRedeemWay(dataEntity);
        }
    }
}

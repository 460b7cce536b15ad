/*
 * Save checks for deposit handling bills, chosen by the entity type name. cim_deposit and
 * cim_deposit_init both get the expiry-date and interest-type checks. Only cim_deposit also gets
 * the amount-against-application and transfer-date checks. Any other entity name gets no checks.
 */
package kd.tmc.cim.bussiness.validate.consistence;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

/**
 * 存款处理单保存校验器
 */
public class DepositDealConsistenceSaveValidator extends ConsistenceSaveValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("expiredate");
        selector.add("amount");
        selector.add("intdate");
        selector.add("apply");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject depositDealBill = extData.getDataEntity();
            String entityName = depositDealBill.getDataEntityType().getName();
            if(entityName.equals("cim_deposit") ||
                    entityName.equals("cim_deposit_init")){
                // Uses the deal-specific expiry rule, so an expiry on or before intdate gets the
                // deposit-deal message instead of the application wording.
                this.validateDealExpiredate(extData);
                this.validateInterestType(extData);//存款品种的“投资类型”不是结构性存款时，“收益类型”不允许选择“区间收益”
                if(entityName.equals("cim_deposit")){
                    this.validateAmount(extData);//判断本次存款金额不能大于存款申请单的剩余可存款金额
                    this.validateTransferDate(extData);//受让开启时，转让日期应在到期日前、起息日后
                }
            }

        }
    }


}

/*
 * Allows unauditing an interest pre-accrual bill only when it is the latest one for its source
 * deposit. For each bill it queries the same entity type for pre-accrual bills with the same
 * source bill id that are submitted or audited and not written off. These are ordered by
 * prestenddate, newest first. The bill is rejected unless it is the first row, so bills must be
 * unaudited from last to first.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>利息预提处理 反审核校验 仅支持从后往前反审
 */
public class DepositIntPreUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity){
            DynamicObject intPreBill = extData.getDataEntity();
            //当前存款单id
            long depositBillId = intPreBill.getLong("sourcebillid");
            //过滤提交或审核且未核销的预提单据
            QFilter qFilter = new QFilter("sourcebillid", "=", depositBillId)
                    .and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(),BillStatusEnum.AUDIT.getValue()))
                    .and("writeoffstatus", "=",WriteOffStatusEnum.NO_WRITEOFF.getValue())
                    .and("operatetype","=",PreIntOperateTypeEnum.PREINT.getValue());
            // This runs one query per bill in the batch. The entity name is taken from the bill
            // itself, so the query targets its own bill type.
            DynamicObjectCollection intPreBillCols = QueryServiceHelper.query(intPreBill.getDataEntityType().getName(), "id",
                    qFilter.toArray(),"prestenddate desc");
            // An empty result passes. The id is parsed from its string form because query rows
            // hold untyped values.
            if(EmptyUtil.isNoEmpty(intPreBillCols)
                    && intPreBill.getLong("id") != Long.parseLong(intPreBillCols.get(0).get("id").toString())){
                    this.addErrorMessage(extData, ResManager.loadKDString("不是最后一笔预提处理单，请按照时间顺序反审核。", "DepositIntPreUnAuditValidator_1", "tmc-cim-business"));
            }
        }
    }
}

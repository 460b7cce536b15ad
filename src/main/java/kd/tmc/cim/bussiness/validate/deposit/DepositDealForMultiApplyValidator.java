/*
 * Keeps the total of deposit bills raised against one deposit application within that
 * application's amount. It returns at once when the option variable skipapplymulvalidate is
 * present. It keeps only bills whose application is of deposit type. With one query it sums, for
 * each bill, the stored amounts of the other deposit bills under the same application. It then
 * checks that this sum plus the bill's own amount does not exceed the application amount.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description:
 * <pre>
 *     1、多次申请的存款申请单，同一张申请单对应的所有存款处理单的存款金额之和，不能大于对应存款申请单的存款金额。
 * </pre>
 */
public class DepositDealForMultiApplyValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("apply");
        selector.add("amount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Only the presence of the variable is tested; its value is not read.
        boolean skipapplymulvalidate = this.getOption().containsVariable("skipapplymulvalidate");
        if(skipapplymulvalidate){
            return;
        }
        // Bills with no application, or with a non-deposit application type, are left out of every
        // later step.
        List<ExtendedDataEntity> dataEntities = Arrays.stream(dataEntity).filter(this::isDeposit)
                .collect(Collectors.toList());
        if(dataEntities.isEmpty()){
            return;
        }
        List<DynamicObject> depositBills = dataEntities.stream()
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        //存款单id对应同一申请下其他存款单已存总金额
        Map<Long, BigDecimal> depositTotalAmtMap = getDepositApplyTotalAmt(depositBills);
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject depositBill = extend.getDataEntity();
            // There is no entry when no deposit bill is stored for the application, so such a bill
            // is not checked here at all.
            BigDecimal totalAmt = depositTotalAmtMap.get(depositBill.getLong("id"));
            //不为空，则找到此申请关联存款处理单
            if(EmptyUtil.isNoEmpty(totalAmt)){
                DynamicObject depositApplySrc = depositBill.getDynamicObject("apply");
                BigDecimal amount = depositBill.getBigDecimal("amount");
                //存款已经数值与当前存款数值之和 > 申请总金额
                if(totalAmt.add(amount).compareTo(depositApplySrc.getBigDecimal("amount"))>0){
                    this.addErrorMessage(extend, ResManager.loadKDString("本次存款金额大于存款申请单的剩余可存款金额。",
                            "DepositDealForMultiApplyValidator_0", "tmc-cim-business"));
                }
            }
        }
    }

    /**
     * <p>判断是否为存款申请
     * @param dataEntity 当前操作数据
     *
     **/
    private boolean isDeposit(ExtendedDataEntity dataEntity) {
        DynamicObject apply = dataEntity.getDataEntity().getDynamicObject("apply");
        return apply != null
                && DepositApplyTypeEnum.isDeposit(apply.getString("applytype"));
    }

    /**
     *
     * <p>查询已经存在存款单汇总金额
     *
     **/
    private Map<Long, BigDecimal> getDepositApplyTotalAmt(List<DynamicObject> depositBills){
        Map<Long, BigDecimal> totalAmtMap = new HashMap<>(depositBills.size());
        // Grouping by application id gives the id set for a single IN query instead of one query
        // per bill.
        Map<Long, List<DynamicObject>> applyMap = depositBills.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("apply.id")));
        if(applyMap.isEmpty()){
            return totalAmtMap;
        }
        QFilter qFilter = new QFilter("apply", "in", applyMap.keySet());
        DynamicObjectCollection depositCols = QueryServiceHelper
                .query("cim_deposit", "id,billno,amount,apply.id", qFilter.toArray());
        Map<Long, List<DynamicObject>> applyBillMap = depositCols.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("apply.id")));
        for (DynamicObject depositBill : depositBills) {
            long applyId = depositBill.getLong("apply.id");
            List<DynamicObject> deposits = applyBillMap.get(applyId);
//            如果对应存款处理单为空，则此申请没有被处理过
            if(EmptyUtil.isEmpty(deposits)){
                continue;
            }
//            找到存款处理单
            BigDecimal totalAmt = deposits.stream()
                    .filter(d -> d.getLong("id") != depositBill.getLong("id"))
                    .map(d -> d.getBigDecimal("amount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            totalAmtMap.put(depositBill.getLong("id"), totalAmt);
        }
        return totalAmtMap;
    }

}

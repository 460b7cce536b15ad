/*
 * Checks deposit revenue bills before unaudit, passing the bills that survive each step on to the
 * next. Every bill first goes through a status check on the downstream internal deposit acceptance
 * bill, then a general downstream bill check. The remaining checks run only when the
 * fromReleaseAudit option is empty. They reject redeem and redeposit revenue bills, reject
 * initialisation bills unless pass_isinit_validate is set, and reject any bill that is not the
 * newest submitted or audited revenue bill of its deposit.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>cim_dptrevenue反审核校验器</p>
 */
public class DptRevenueUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // revenuesort and isinit feed the sort and initialisation checks in validate.
        List<String> selector = super.getSelector();
        selector.add("revenuesort");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The option variables here are tested only for emptiness, so any non-empty value counts
        // as set.
        Map<String, String> opMap = this.getOption().getVariables();
        //是否从解活单反审核调用
        boolean isNotFromReleaseAudit = EmptyUtil.isEmpty(opMap.get("fromReleaseAudit"));
        List<ExtendedDataEntity> dataEntities = new ArrayList<>(dataEntity.length);
        dataEntities.addAll(Arrays.asList(dataEntity));
        dataEntities = this.validateConfirm(dataEntities);
        dataEntities = this.validateDownBill(dataEntities);
        // When called from a release bill unaudit, the sort, initialisation and last-revenue
        // checks are all skipped.
        if (isNotFromReleaseAudit) {
            List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
            for (ExtendedDataEntity extData : dataEntities) {
                DynamicObject revenue = extData.getDataEntity();
                // validateIsReleaseRevenue records its own error, so the loop only needs to skip
                // the bill.
                if (!this.validateIsReleaseRevenue(extData, revenue)) {
                    continue;
                }
                if (revenue.getBoolean("isinit")
                        && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("初始化生成的收益单，只能在存款初始化单操作反审核。", "DptRevenueUnAuditValidator_6", "tmc-cim-business", new Object[0]));
                    continue;
                }
                dataEntityList.add(extData);
            }
            // Errors are recorded along the way; the returned list holds the bills that passed
            // every step.
            dataEntities = this.validateIsLastRevenue(dataEntityList);
        }

    }
    /**
     * For each bill, looks up its downstream ifm_bizdealbill_deposit bills and checks only the
     * most recently created one. That one blocks unaudit unless its bizstatus equals "D". A bill
     * with no such downstream link, or whose linked ids return no rows, passes.
     */
    private List<ExtendedDataEntity> validateConfirm(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> billIds = dataEntities.stream().map(d->d.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Long, Map<String, Set<Long>>> targetBillIdMap = BusinessHelper.getTargetBillIdMap("cim_dptrevenue", billIds, null);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenueBill = dataEntity.getDataEntity();
            Map<String, Set<Long>> targetEntityMap = targetBillIdMap.get(revenueBill.getLong("id"));
            if(targetEntityMap!=null && targetEntityMap.containsKey("ifm_bizdealbill_deposit")) {
                Set<Long> idSets = targetEntityMap.get("ifm_bizdealbill_deposit");
                // Runs one query per bill that has such a link; sorting by createtime descending
                // makes index 0 the latest bill.
                DynamicObjectCollection bizDealBills = QueryServiceHelper.query("ifm_bizdealbill_deposit", "id,bizstatus",
                        new QFilter("id", "in", idSets).toArray(),"createtime desc");

                if(EmptyUtil.isEmpty(bizDealBills)){
                    dataEntityList.add(dataEntity);
                    continue;
                }
                String bizStatus = bizDealBills.get(0).getString("bizstatus");
                if(!StringUtils.equals(bizStatus, "D")){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("下游内部存款受理单的业务状态为待受理或已受理，不能反审核。",
                            "DptRevenueUnAuditValidator_5", "tmc-cim-business", new Object[0]));
                }else{
                    dataEntityList.add(dataEntity);
                }
            }else{
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * Bills that DepositHelper.isSettleCenterBill accepts skip the downstream check and are placed first
     * in the result. Each other bill fails with the message that checkDirtTargetBills returns for
     * its id, if there is one.
     */
    private List<ExtendedDataEntity> validateDownBill(List<ExtendedDataEntity> dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<ExtendedDataEntity> settleList = dataEntities.stream().filter(d -> DepositHelper.isSettleCenterBill(d.getDataEntity())).collect(Collectors.toList());
        if (!settleList.isEmpty()) {
            dataEntityList.addAll(settleList);
        }

        List<ExtendedDataEntity> notSettleList = dataEntities.stream().filter(d -> !DepositHelper.isSettleCenterBill(d.getDataEntity())).collect(Collectors.toList());
        List<Long> billIds = notSettleList.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Long, String> msgMap = BusinessHelper.checkDirtTargetBills("cim_dptrevenue", billIds, null);
        for (ExtendedDataEntity dataEntity : notSettleList) {
            String msg = msgMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(dataEntity, msg);
            } else {
                dataEntityList.add(dataEntity);
            }
        }

        return dataEntityList;
    }

    /**
     * Returns false after recording an error. Redeem revenue passes only when the ignorerevenue
     * option is non-empty, redeposit revenue is always rejected, and any other sort passes.
     */
    private boolean validateIsReleaseRevenue(ExtendedDataEntity extData, DynamicObject revenue) {
        String revenueSort = revenue.getString("revenuesort");
        if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort)) {
            String ignoreRevenue = this.getOption().getVariables().getOrDefault("ignorerevenue", "");
            if (EmptyUtil.isEmpty(ignoreRevenue)) {
                this.addErrorMessage(extData, ResManager.loadKDString("解活收益类型的收益单据此处不允许反审核。", "DptRevenueUnAuditValidator_1", "tmc-cim-business", new Object[0]));
                return false;
            }
        } else if (RevenueSortEnum.redeposit_revenue.getValue().equals(revenueSort)) {
            this.addErrorMessage(extData, ResManager.loadKDString("续存收益类型的收益单据此处不允许反审核。", "DptRevenueUnAuditValidator_4", "tmc-cim-business", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Among all submitted or audited revenue bills of each deposit, the one with the latest
     * createtime counts as last. A bill passes if it is that one, or if none is found. Example:
     * bills A and B on one deposit, with B created later, are both audited; unaudit of A fails and
     * unaudit of B passes.
     */
    private List<ExtendedDataEntity> validateIsLastRevenue(List<ExtendedDataEntity> dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        Map<String, String> opMap = this.getOption().getVariables();
        Set<Long> sourceBillIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourcebillid", "in", sourceBillIds)
                .and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
        DynamicObjectCollection revenues = QueryServiceHelper.query("cim_dptrevenue", "id,loanbillno,sourcebillid,createtime", qFilter.toArray());
        // maxBy keeps the first-met row when two createtime values are equal, so on a tie the
        // earlier row in query order counts as last.
        Map<Long, DynamicObject> lastRevenueMap = revenues.stream().collect(
                Collectors.toMap(
                        d -> d.getLong("sourcebillid"),
                        Function.identity(),
                        BinaryOperator.maxBy(Comparator.comparing(d -> d.getDate("createtime"))))
        );

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenueBill = dataEntity.getDataEntity();
            long sourceBillId = revenueBill.getLong("sourcebillid");
            DynamicObject lastRevenue = lastRevenueMap.get(sourceBillId);
            if (!(lastRevenue == null || lastRevenue.getLong("id") == revenueBill.getLong("id"))) {
                // With fromBatch set, the message names the deposit by the last revenue bill's
                // loanbillno, so in a batch the user can tell which deposit is blocked.
                if (EmptyUtil.isNoEmpty(opMap.get("fromBatch"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存款单%s的收益单不是最后一张收益单，请根据生成的顺序倒序反审核。", "DptRevenueUnAuditValidator_3", "tmc-cim-business", new Object[0]), lastRevenue.getString("loanbillno")));
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该收益单不是最后一张收益单，请根据生成的顺序倒序反审核。", "DptRevenueUnAuditValidator_2", "tmc-cim-business", new Object[0]));
                }
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

}

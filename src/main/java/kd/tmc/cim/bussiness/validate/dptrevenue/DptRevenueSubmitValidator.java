/*
 * Checks deposit revenue bills before submit, passing the bills that survive each check on to the
 * next, so a bill gets at most one error. validate first drops bills whose deposit's last revenue
 * date no longer matches the date copied onto the revenue bill; initialisation bills are exempt
 * from this. The rest then pass through four checks in turn: other unaudited redeem or redeposit
 * revenue bills on the same deposit, unaudited accrual bills that are not written off, unaudited
 * release bills for plain revenue, and finally accrual date ranges that overlap. Each check reads
 * fields added in getSelector.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>cim_dptrevenue提交校验器</p>
 */
public class DptRevenueSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields the checks below read from each data entity, so they are loaded along with
     * the bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("lastrevenuedate");
        selector.add("revenuesort");
        selector.add("isinit");
        selector.add("prestartdate");
        selector.add("prestenddate");
        selector.add("loanbillno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Deposit bills are looked up once for the whole batch, keyed by deposit id, and matched
        // to each revenue bill through its sourcebillid.
        List<DynamicObject> revBills = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Long, DynamicObject> idToBillMap = DepositHelper.getDepositId2BillMap(revBills.toArray(new DynamicObject[0]));
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenue = extData.getDataEntity();
            DynamicObject depositBill = idToBillMap.get(revenue.getLong("sourcebillid"));
            // A revenue bill whose deposit is not found is neither reported nor passed on, so none
            // of the later checks run for it.
            if (EmptyUtil.isEmpty(depositBill)) {
                continue;
            }

            Date depositLastRevDate = depositBill.getDate("lastrevenuedate");
            Date revenueLastRevDate = revenue.getDate("lastrevenuedate");

            // The dates count as equal when both are empty, or when both are set and compare as 0.
            // One empty and one set counts as changed. Example: deposit date set and revenue date
            // empty gives false, so a non-init bill gets error 1.
            boolean isSame = (EmptyUtil.isEmpty(depositLastRevDate) && EmptyUtil.isEmpty(revenueLastRevDate))
                    || (!EmptyUtil.isAnyoneEmpty(depositLastRevDate, revenueLastRevDate) && depositLastRevDate.compareTo(revenueLastRevDate) == 0);
            if (!isSame && !revenue.getBoolean("isinit")) {
                this.addErrorMessage(extData, ResManager.loadKDString("存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。", "DptRevenueSubmitValidator_1", "tmc-cim-business", new Object[0]));
            } else {
                dataEntityList.add(extData);
            }
        }

        // Order matters: each step returns only the bills it did not reject, so a bill rejected
        // earlier is not checked or reported again.
        dataEntityList = validateRevenueSave(dataEntityList);
        dataEntityList = validateExistPreIntBill(dataEntityList);
        dataEntityList = validateExistDoingReleaseBill(dataEntityList);
        validateExistAreaRevenue(dataEntityList);
    }


    /**
     * Splits the bills into redeem/redeposit revenue and the rest; only the first group is
     * checked, and the rest pass through unchanged. A first-group bill fails when some other
     * cim_dptrevenue bill of any sort exists for the same deposit with a status other than
     * audited.
     */
    private List<ExtendedDataEntity> validateRevenueSave(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        List<String> sortList = Arrays.asList(RevenueSortEnum.redeem_revenue.getValue(), RevenueSortEnum.redeposit_revenue.getValue());
        List<ExtendedDataEntity> notPureRevList = dataEntityList.stream().filter(d -> sortList.contains(d.getDataEntity().getString("revenuesort"))).collect(Collectors.toList());
        List<ExtendedDataEntity> pureRevList = dataEntityList.stream().filter(d -> !sortList.contains(d.getDataEntity().getString("revenuesort"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(notPureRevList)) {
            return pureRevList;
        }

        List<Long> depositIdList = notPureRevList.stream().map(ExtendedDataEntity::getDataEntity).map(d -> d.getLong("sourcebillid")).collect(Collectors.toList());
        List<Long> dptIdList = notPureRevList.stream().map(ExtendedDataEntity::getDataEntity).map(d -> d.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sourcebillid", "in", depositIdList);
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        // Excluding the ids of the bills being submitted keeps a batch from failing on itself, so
        // two revenue bills for one deposit in the same submit do not block each other here.
        qFilter.and(new QFilter("id", "not in", dptIdList));
        DynamicObjectCollection dptBillCols = QueryServiceHelper.query("cim_dptrevenue", "id,sourcebillid", new QFilter[]{qFilter});
        Set<Long> dbDptSet = dptBillCols.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());

        // The result starts with the untouched plain-revenue bills, so the returned order differs
        // from the input order.
        List<ExtendedDataEntity> resultList = new ArrayList<>(pureRevList);
        for (ExtendedDataEntity extData : notPureRevList) {
            DynamicObject dptRevenue = extData.getDataEntity();
            if (dbDptSet.contains(dptRevenue.getLong("sourcebillid"))) {
                // Both sorts are rejected; only the message text differs between redeem and
                // redeposit revenue.
                if (RevenueSortEnum.redeem_revenue.getValue().equals(dptRevenue.getString("revenuesort"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("该存款单存在暂存或已提交的收益单，请先删除或审核。", "DptRevenueSubmitValidator_2", "tmc-cim-business", new Object[0]));
                } else {
                    this.addErrorMessage(extData, ResManager.loadKDString("源存款单存在暂存或已提交的收益单，请先删除或审核。", "DptRevenueSubmitValidator_3", "tmc-cim-business", new Object[0]));
                }
            } else {
                resultList.add(extData);
            }
        }

        return resultList;
    }

    /**
     * Rejects any bill whose deposit has a cim_depositpreint bill that is of the PREINT operation
     * type, not audited and not written off, and names that bill number in the message.
     */
    private List<ExtendedDataEntity> validateExistPreIntBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        List<Long> depositIdList = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).map(d -> d.getLong("sourcebillid")).collect(Collectors.toList());

        QFilter qFilter = new QFilter("sourcebillid", "in", depositIdList);
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        qFilter.and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());

        DynamicObjectCollection preInts = QueryServiceHelper.query("cim_depositpreint", "billno,sourcebillid", new QFilter[]{qFilter}, "");
        // If a deposit has several such accrual bills, the merge keeps the later one in query
        // order, so only one bill number is shown.
        Map<Long, String> id2NoMap = preInts.stream().collect(Collectors.toMap(p -> p.getLong("sourcebillid"), p -> p.getString("billno"), (t1, t2) -> t2));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject dptRevenue = extData.getDataEntity();
            String billNo = id2NoMap.get(dptRevenue.getLong("sourcebillid"));
            if (EmptyUtil.isNoEmpty(billNo)) {
                this.addErrorMessage(extData, ResManager.loadKDString("存款单存在在途的预提单【%s】，请先审核或删除。", "DptRevenueSubmitValidator_4", "tmc-cim-business", new Object[]{billNo}));
            } else {
                resultList.add(extData);
            }
        }

        return resultList;

    }

    /**
     * Only bills of the plain revenue sort are checked against cim_release; bills of other sorts
     * are added to the result first and pass unchanged.
     */
    private List<ExtendedDataEntity> validateExistDoingReleaseBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        List<ExtendedDataEntity> pureList = dataEntityList.stream().filter(d -> RevenueSortEnum.revenue.getValue().equals(d.getDataEntity().getString("revenuesort"))).collect(Collectors.toList());
        List<Long> depositIdList = pureList.stream().map(ExtendedDataEntity::getDataEntity).map(d -> d.getLong("sourcebillid")).collect(Collectors.toList());
        // With no plain-revenue bills the input list is returned as is and no query runs.
        if (EmptyUtil.isEmpty(depositIdList)) {
            return dataEntityList;
        }

        List<ExtendedDataEntity> notPureList = dataEntityList.stream().filter(d -> !RevenueSortEnum.revenue.getValue().equals(d.getDataEntity().getString("revenuesort"))).collect(Collectors.toList());
        List<ExtendedDataEntity> resultList = new ArrayList<>(notPureList);

        // The release bill's finbillno is matched against the revenue bills' sourcebillid values,
        // which are deposit ids.
        QFilter releaseFilter = new QFilter("finbillno", "in", depositIdList);
        releaseFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        DynamicObjectCollection releaseBills = QueryServiceHelper.query("cim_release", "billno,finbillno", new QFilter[]{releaseFilter});
        // When one deposit has several unaudited release bills, the first one found is named.
        Map<Long, String> fin2ReleaseMap = releaseBills.stream().collect(Collectors.toMap(d -> d.getLong("finbillno"), d -> d.getString("billno"), (d1, d2) -> d1));
        for (ExtendedDataEntity extData : pureList) {
            DynamicObject revBill = extData.getDataEntity();
            String releaseBillNo = fin2ReleaseMap.get(revBill.getLong("sourcebillid"));
            if (EmptyUtil.isNoEmpty(releaseBillNo)) {
                this.addErrorMessage(extData, ResManager.loadKDString("该定期存款单（或通知存款单）存在状态非“已审核”的解活单“%s”，请先处理对应解活单。", "DptRevenueSubmitValidator_5", "tmc-cim-business", new Object[]{releaseBillNo}));
            } else {
                resultList.add(extData);
            }
        }

        return resultList;
    }

    /**
     * Runs one query per bill, and only for bills whose start date, end date and loan bill number
     * are all set. It reports other plain-revenue bills on the same loan bill number whose ranges
     * overlap this one. It returns nothing because it is the last step.
     */
    private void validateExistAreaRevenue(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
            DynamicObject revenueBill = extendedDataEntity.getDataEntity();
            Date startIntDate = revenueBill.getDate("prestartdate");
            Date endInstDate = revenueBill.getDate("prestenddate");
            String loanBillNo = revenueBill.getString("loanbillno");
            if (EmptyUtil.isAnyoneEmpty(startIntDate, endInstDate, loanBillNo)) {
                continue;
            }
            QFilter filter = new QFilter("loanbillno", "=", loanBillNo).and(new QFilter("id", "!=", revenueBill.getPkValue()));
            // Two closed ranges overlap when each starts no later than the other ends. Example:
            // this bill covers day 1 to 31 and an existing one day 15 to 45; 15 <= 31 and 45 >= 1,
            // so it is reported. Ranges that share only one day also count.
            filter.and(new QFilter("prestartdate", "<=", endInstDate).and("prestenddate", ">=", startIntDate));
            // Only plain-revenue bills are compared, and no status filter is applied, so bills in
            // any status count.
            filter.and("revenuesort", "=", RevenueSortEnum.revenue.getValue());
            DynamicObjectCollection existAreaRevenue = QueryServiceHelper.query("cim_dptrevenue", "billno", filter.toArray());
            if (EmptyUtil.isNoEmpty(existAreaRevenue)) {
                StringJoiner sj = new StringJoiner("、");
                // Each bill number is wrapped in quotes and joined with the enumeration comma.
                existAreaRevenue.stream().map(v -> v.getString("billno")).forEach(v -> sj.add("“" + v + "”"));
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在交叉区间的存款收益处理单：%s", "DptRevenueSubmitValidator_6", "tmc-cim-business", new Object[]{sj.toString()}));
            }
        }

    }
}

/*
 * Prepares fixed-term deposit plan bills on save and submit and keeps their links to deposit
 * applications in step. process first tidies each bill's own fields by trade channel, transfer
 * flag and investment type. It then lets DepositHelper fill shared values and reset entries before
 * handling applications. For bills not pushed from an application, old application links are
 * removed and those applications reset to unhandled. Bills that name an application then move it
 * to handling and, if not pushed, get their link rebuilt to it.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositDealSaveSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the fields read or cleared below. These include investvarieties for the investment
        // type and sourcebillid for telling pushed bills from hand-added ones.
        List<String> selector = super.getSelector();
        selector.add("apply");
        selector.add("isredepositgenerate");
        selector.add("srcdepositid");
        selector.add("investvarieties");
        selector.add("prenoticeday");
        selector.add("intdate");
        selector.add("canredepositdate");
        selector.add("finorginfo");
        selector.add("scorg");
        selector.add("accepttransfer");
        selector.add("amount");
        selector.add("transferamount");
        selector.add("tradechannel");
        selector.add("deadline");
        selector.add("transferdate");
        selector.add("sourcebillid");
        selector.add("demandrate");
        selector.add("term");
        selector.add("expiredate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Per-bill cleanup runs before the shared helpers, so they see the cleared fields. Entry
        // reset and application write-back then run once over the whole batch.
        for (DynamicObject deposit : dataEntities) {
            // 处理本单特殊逻辑 如通知存款去除到期日等
            dealCurrentBill(deposit);
            // 设置公共属性
            DepositHelper.setScOrg(deposit);
            DepositHelper.setDepositBillValues(deposit);
        }
        DepositHelper.depositSubmitResetEntry(Arrays.asList(dataEntities));
        // 回写存款申请单
        writeBackDepositApply(dataEntities);
    }

    /**
     * 保存提交处理本单特殊逻辑 如通知存款去除到期日等
     * @param depositBill 当前定期存款计划单
     */
    private void dealCurrentBill(DynamicObject depositBill) {
        // 非线上交易清空截止日期
        if (!TradeChannelEnum.isOnLine(depositBill.getString("tradechannel"))) {
            // Only online trade keeps a deadline.
            depositBill.set("deadline", null);
        }
        if (depositBill.getBoolean("accepttransfer")){
            // Bills that accept transfer always get a demand rate of zero.
            depositBill.set("demandrate", BigDecimal.ZERO);
        }

        // Read through the investvarieties reference, which is why investvarieties is in the
        // selector.
        String investType = depositBill.getString("investvarieties.investtype");
        // 非通知存款清空预约通知天数；通知存款清空期限、到期日并计算自动续作日期
        if (!InvestTypeEnum.isNotice(investType)) {
            depositBill.set("prenoticeday", null);
        } else {
            depositBill.set("term", null);
            depositBill.set("expiredate", null);
            // The auto-renewal date is computed after term and expiry date are cleared, so the
            // helper sees them as null.
            depositBill.set("canredepositdate",DepositHelper.getAutoReDepositDate(depositBill));
        }
    }

    /**
     * 保存、提交后将申请单进行回写
     * @param depositBills  定期存款计划
     */
    private void writeBackDepositApply(DynamicObject[] depositBills) {
        // 手工新增的处理对应的申请单
        dealDepositApplyByHandAdd(depositBills);
        // Runs after the hand-added cleanup. Only bills with an application chosen go on.
        List<DynamicObject> depositBillList = Arrays.stream(depositBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("apply"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(depositBillList)){
            return;
        }
        // Duplicates collapse, so several bills naming one application update it only once.
        Set<Long> applyIds = depositBillList.stream().map(d -> d.getLong("apply.id")).collect(Collectors.toSet());

        // 更新申请单状态为处理中
        if (!updateApplyStatus(applyIds, DepositApplyStatusEnum.HANDING)){
            // When there is no application id, or none loads, BOTP relations are not rebuilt
            // either.
            return;
        }

        // 处理申请单BOTP关联
        for (DynamicObject depositBill : depositBillList) {
            dealSrcBillBotpRelation(depositBill);
        }
    }

    /**
     * 更新申请单状态
     * @param applyIds        applyIds
     * @param targetStatus    待更新的申请单状态
     * @return                结果
     */
    private boolean updateApplyStatus(Collection<Long> applyIds, DepositApplyStatusEnum targetStatus) {
        // Returns false for empty ids or when no application is found, and true once the
        // applications are saved. Only id and applystatus are loaded.
        if (EmptyUtil.isEmpty(applyIds)){
            return false;
        }
        DynamicObject[] depositApplys = TmcDataServiceHelper.load("cim_deposit_apply", "id,applystatus", new QFilter("id", "in", applyIds).toArray());
        if (EmptyUtil.isEmpty(depositApplys)){
            return false;
        }
        for (DynamicObject depositApply : depositApplys) {
            // For example, a PARTHANDLED application stays PARTHANDLED, while one in any other
            // status, such as UNHANDLE, becomes the target status.
            String currentStatus = depositApply.getString("applystatus");
            // 部分处理的保持不变，其余更新为目标状态
            String applyStatus = DepositApplyStatusEnum.PARTHANDLED.getValue().equals(currentStatus)
                    ? currentStatus : targetStatus.getValue();
            depositApply.set("applystatus", applyStatus);
        }
        SaveServiceHelper.save(depositApplys);
        return true;
    }

    /**
     * 手工新增的定期存款单
     * 识别手工新增单据(为了识别存量间的关联删除不掉)，去掉与存款申请单的botp拉单关系
     * @param depositBills 待处理的存款单据
     */
    private void dealDepositApplyByHandAdd(DynamicObject[] depositBills) {
        // Bills with no sourcebillid count as hand-added. Pushed bills are not touched here.
        List<DynamicObject> handDynList = Arrays.stream(depositBills).filter(r -> EmptyUtil.isEmpty(r.getLong("sourcebillid"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(handDynList)){
            return;
        }
        String entityNumber = handDynList.get(0).getDynamicObjectType().getName();
        List<Long> depositIds = handDynList.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        Set<String> includeSourceEntitys = Collections.singleton("cim_deposit_apply");
        // Only links from cim_deposit_apply are requested, keyed by deposit id and then by source
        // entity.
        Map<Long, Map<String, Set<Long>>> dirtSourceBillIdMap = TmcBotpHelper.getDirtSourceBillIdMap(entityNumber, depositIds, null, includeSourceEntitys);
        if (dirtSourceBillIdMap == null || dirtSourceBillIdMap.isEmpty()){
            return;
        }
        List<Long> srcApplyList = new ArrayList<>(depositBills.length);
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : dirtSourceBillIdMap.entrySet()){
            Set<Long> applyIds = entry.getValue().get("cim_deposit_apply");
            // Each link is deleted one application id at a time. For example, if deposit 5 reports
            // applies 10 and 11, deleteRation runs for (10, 5) and (11, 5), and both ids go into
            // srcApplyList.
            if (EmptyUtil.isNoEmpty(applyIds)){
                srcApplyList.addAll(applyIds);
                // 没有applyId 会删掉所有源单关联 故采用单个对象遍历逐一删除
                applyIds.forEach(d -> TmcBotpHelper.deleteRation(entityNumber, d, entry.getKey()));
            }
        }
        // These applications go back to UNHANDLE unless they are PARTHANDLED. If the deposit still
        // names one of them, writeBackDepositApply sets it to HANDING right after.
        updateApplyStatus(srcApplyList, DepositApplyStatusEnum.UNHANDLE);
    }

    /**
     * 非下推生成的单据，按所选申请单重建BOTP关联
     * @param deposit 定期存款计划
     */
    private void dealSrcBillBotpRelation(DynamicObject deposit) {
        // Pushed bills keep the link created by the push.
        if (EmptyUtil.isNoEmpty(deposit.getLong("sourcebillid"))){
            return;
        }
        // Falls back to 0 when no application is set, though the caller only passes bills that
        // have one.
        Long applyId = Optional.ofNullable(deposit.getDynamicObject("apply")).map(r -> r.getLong("id")).orElse(0L);
        String currentEntity = deposit.getDynamicObjectType().getName();
        // Deletes the link to this application first and then saves it again, rebuilding the
        // relation from the application to the bill.
        DepositHelper.deleteBotpRation(currentEntity, deposit.getLong("id"), "cim_deposit_apply", applyId);
        if (EmptyUtil.isNoEmpty(applyId)){
            TmcBotpHelper.saveRelation("cim_deposit_apply", applyId, currentEntity, deposit.getLong("id"));
        }
    }
}

/*
 * Runs the audit operation for fixed-term deposit plan bills. process marks every audited bill as
 * in force. For renewal bills it also closes the source bill, moves any pledge onto the renewal
 * and audits the source's renewal revenue. beforeCommit then writes back deposit applications for
 * non-online bills and pushes payment info for bills tied to a settlement center. Both steps work
 * on the same bill array, loaded with the fields added in getSelector. Entity names for the push
 * and for revenue come from the first bill, so all bills in one call are treated as that kind.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;
import kd.tmc.fbp.service.consistency.helper.ConsistencyHelper;

import org.apache.commons.lang3.tuple.Pair;

public class DepositDealAuditService extends AbstractTmcBizOppService {

    private static final String selectProps = "bizstatus,amount,redeemamount,surplusamount,cleardate,billno";

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so every property read or written below is loaded on the
        // bills passed to process and beforeCommit. These include status, renewal flags, source
        // number, interest date and trade channel.
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("apply");
        selector.add("bankcheckflag");
        selector.add("finorginfo");
        selector.add("tradechannel");
        selector.add("amount");
        selector.add("isredepositgenerate");
        selector.add("srcdepositno");
        selector.add("intdate");
        selector.add("bizdate");
        selector.add("isinit");
        selector.add("handredeemamt");
        selector.add("iscreatewhenrelease");
        selector.add("investvarieties");
        selector.add("currency.id");
        selector.add("org.id");
        return selector;
    }

    /**
     * Order matters here. Status is set first, so updateSrcDeposit can later overwrite a renewal
     * bill's status with pledge_ing when its source was pledged.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 设置当前单据状态为存续中
        setCurrentDeposit(dataEntities);
        // 修改原存款计划
        updateSrcDepositBill(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Write-back and the payment push run only after the parent's beforeCommit has returned.
        super.beforeCommit(dataEntities);
        writeBackDepositApply(dataEntities);
        pushPayInfo(dataEntities);
    }

    /**
     * 推送向结算中心推送支付信息
     * @param dataEntities
     */
    private void pushPayInfo(DynamicObject[] dataEntities) {
        //过滤需要向平台推送支付信息的单据
        List<Object> autoPushBills = Arrays.stream(dataEntities).filter(this::isAutoPushPayInfo).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Nothing is pushed or registered when no bill qualifies, for example a batch made only of
        // renewal-generated or init bills.
        if (EmptyUtil.isNoEmpty(autoPushBills)){
            //推送交易处理
            Pair<String, String> entityPair = getEntityPair(dataEntities[0]);
            // The pushtranshandlebill operation runs on the ifm-side entity, the pair's right
            // value, for the qualifying primary keys only.
            TmcOperateServiceHelper.execOperate("pushtranshandlebill", entityPair.getRight(), autoPushBills.toArray(), OperateOption.create());
            if(DepositHelper.isCimRelateAppSet()){
                // A consistency task is registered only when DepositHelper.isCimRelateAppSet is
                // true. It targets the cim-side entity, uses PushCasBillDtxCallback for the same
                // ids and runs under the DEPOSIT_ASYNCPUSHPAY scene.
                RecPayConsistencyCtx recPayConsistencyCtx = RecPayConsistencyCtx.newInstance().setBusinessIds(autoPushBills)
                        .setCallback(new PushCasBillDtxCallback()).setBizEntityName(entityPair.getLeft());
                ConsistencyHelper.registerConsistencyService(recPayConsistencyCtx, ConsistencySceneEnum.DEPOSIT_ASYNCPUSHPAY);
            }
        }
    }

    /**
     * 判断单据是否需要向平台推送支付信息
     * @param depositBill
     * @return
     */
    private boolean isAutoPushPayInfo(DynamicObject depositBill) {
        // All three conditions must hold. isSettleCenterBill is consulted only for bills that are
        // neither renewal-generated nor init.
        return !depositBill.getBoolean("isredepositgenerate")   // 当前单据不为续作单生成
                && !depositBill.getBoolean("isinit")     // 初始化数据不需要传输
                && DepositHelper.isSettleCenterBill(depositBill);    // 对接过结算中心的
    }

    /**
     * 保存、提交，审核定期存款计划单后同步存款申请单
     * @param dataEntities
     */
    private void writeBackDepositApply(DynamicObject[] dataEntities) {
        // Bills whose tradechannel equals the ONLINE value are left out. All others, possibly
        // none, go to the helper with false as its second argument.
        DynamicObject[] depositArr = Arrays.stream(dataEntities)
                .filter(r -> !StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), r.getString("tradechannel")))
                .toArray(DynamicObject[]::new);
        DepositHelper.writeBackDepositApply(depositArr, false);
    }

    /**
     * 设置当前定期存款单据状态为存续中
     * @param dataEntities
     */
    private void setCurrentDeposit(DynamicObject[] dataEntities) {
        for (DynamicObject depositBill : dataEntities) {
            // Every bill in the array gets subscribe_done, whatever its previous status or renewal
            // flag.
            depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_done.getValue());
        }
    }

    /**
     * 修改原存款计划
     * @param dataEntities
     */
    private void updateSrcDepositBill(DynamicObject[] dataEntities) {
        // Any non-empty value of the skipredepositvalidate operation variable skips both the
        // source update and the revenue audit.
        String skipFlag = getOperationVariable().get("skipredepositvalidate");
        if(EmptyUtil.isNoEmpty(skipFlag)){
            return;
        }
        //存款计划分为新建单据和续作单据两种
        //续作单据需要更新源单据(新建单据不处理)
        List<String> srcBillNos = Arrays.stream(dataEntities)
                .filter(r -> r.getBoolean("isredepositgenerate"))
                .filter(r -> !r.getBoolean("iscreatewhenrelease"))
                .map(r -> r.getString("srcdepositno"))
                .collect(Collectors.toList());

        // Only renewal bills not flagged iscreatewhenrelease contribute a source number. For
        // example, given A (renewal of D1), B (renewal of D2 with iscreatewhenrelease) and C
        // (new), only D1 is processed.
        if (EmptyUtil.isEmpty(srcBillNos)) {
            return;
        }
        // 修改原存款计划
        updateSrcDeposit(dataEntities, srcBillNos);

        // 源头收益完成审核
        String dptDealName = dataEntities[0].getDynamicObjectType().getName();
        // The entity name of the first bill decides whether ifm or cim revenue is audited.
        doRevenueAudit(srcBillNos, dptDealName);
    }

    /**
     * Closes each source bill: status becomes subscribe_end, redeemamount equals its full amount,
     * surplus is zero and the clear date is the renewal's interest date. For example, a source of
     * 100000 ends with redeemamount 100000 and surplusamount 0. The renewal map keys by srcdepositno
     * the same renewal bills that srcBillNos comes from, so iscreatewhenrelease ones are left out.
     */
    private void updateSrcDeposit(DynamicObject[] dataEntities, List<String> srcBillNos) {
        // 更新对应的定期存款计划状态
        Map<String, DynamicObject> srcNo2RedepositMap = Arrays.stream(dataEntities).filter(r -> r.getBoolean("isredepositgenerate"))
                .filter(r -> !r.getBoolean("iscreatewhenrelease"))
                .collect(Collectors.toMap(r -> r.getString("srcdepositno"), r -> r));
        // Source bills are loaded by billno from the same entity as the current bills. Numbers
        // with no matching bill are simply not updated.
        DynamicObject[] srcDepositBills = TmcDataServiceHelper.load(dataEntities[0].getDynamicObjectType().getName(), selectProps,
                new QFilter[]{new QFilter("billno", "in", srcBillNos)});
        //取出原存款计划关联的质押单，改为关联续作单
        List<DynamicObject> gmList = new ArrayList<>(dataEntities.length);
        for (DynamicObject srcDepositBill : srcDepositBills) {
            // The old status is captured before it is overwritten, because the pledge check below
            // must see the source's prior state.
            String srcBizStat = srcDepositBill.getString("bizstatus");
            srcDepositBill.set("bizstatus", FinServiceStatusEnum.subscribe_end.getValue());
            srcDepositBill.set("redeemamount", srcDepositBill.getBigDecimal("amount"));
            srcDepositBill.set("surplusamount", 0);
            // Finds the renewal bill naming this source, whose interest date, id and billno are
            // used below.
            DynamicObject redepositBill = srcNo2RedepositMap.get(srcDepositBill.getString("billno"));
            srcDepositBill.set("cleardate", redepositBill.getDate("intdate"));
            // For a source that was being pledged, the gm_pledgebill matching its id or billno is
            // repointed to the renewal. The renewal itself becomes pledge_ing, overriding the
            // subscribe_done set in process.
            if (FinServiceStatusEnum.isPledgeIng(srcBizStat)) {
                QFilter qFilter = new QFilter("pledgeno", "=", srcDepositBill.getPkValue());
                qFilter.or(new QFilter("pledgetextno", "=", srcDepositBill.getString("billno")));
                DynamicObject gmBill = TmcDataServiceHelper.loadSingle("gm_pledgebill", "pledgeno,pledgetextno", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(gmBill)) {
                    gmBill.set("pledgeno", redepositBill.getPkValue());
                    gmBill.set("pledgetextno", redepositBill.getString("billno"));
                    gmList.add(gmBill);
                }
                redepositBill.set("bizstatus", FinServiceStatusEnum.pledge_ing.getValue());
            }
        }
        // Source bills are saved through update. Repointed pledge bills are saved only when at
        // least one was found.
        SaveServiceHelper.update(srcDepositBills);
        if (EmptyUtil.isNoEmpty(gmList)) {
            SaveServiceHelper.update(gmList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 续作时源头收益自动审核处理(cim_dptrevenue,ifm_dptrevenue)
     * @param srcBillNos 源存款单据编号
     * @param dptDealName 当前存款单实体标识
     */
    private void doRevenueAudit(List<String> srcBillNos, String dptDealName) {
        // 查询续作类型的源头收益
        List<Object> srcDepositIds = QueryServiceHelper.queryPrimaryKeys(dptDealName, new QFilter[]{new QFilter("billno", "in", srcBillNos)}, "", -1);

        // Source ids are looked up by billno in the current bills' entity, where updateSrcDeposit
        // also finds them. Only revenue rows of the redeposit_revenue sort linked to those ids are
        // audited.
        QFilter qFilter = new QFilter("sourcebillid", "in", srcDepositIds);
        qFilter.and(new QFilter("revenuesort", "=", RevenueSortEnum.redeposit_revenue.getValue()));
        // A name starting with ifm, such as ifm_deposit, selects ifm_dptrevenue. Any other name,
        // such as cim_deposit, selects cim_dptrevenue.
        String entityName = dptDealName.startsWith("ifm") ? "ifm_dptrevenue" : "cim_dptrevenue";
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qFilter}, "", -1);

        if (EmptyUtil.isEmpty(revenueIds)) {
            return;
        }
        OperateOption option = OperateOption.create();
        // The audit runs with const_operate_var set to fromRedeposit, which marks the call as
        // coming from a renewal.
        option.setVariableValue("const_operate_var", "fromRedeposit");
        TmcOperateServiceHelper.execOperate("audit", entityName, revenueIds.toArray(), option);
    }

    private Pair<String, String> getEntityPair(DynamicObject depositBill) {
        if (DepositHelper.isNoticeDeposit(depositBill)){
            return Pair.of("cim_noticedeposit", "ifm_notice_deposit");
        }
        return Pair.of("cim_deposit", "ifm_deposit");
    }
}

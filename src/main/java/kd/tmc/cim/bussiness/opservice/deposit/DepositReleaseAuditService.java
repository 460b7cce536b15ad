/*
 * Handles the audit of deposit release bills. process corrects the actual interest on revenue
 * bills generated from releases marked with revenue. beforeCommit then marks linked release
 * applications handled and writes offline release results back to their deposits. For
 * settlement-centre bills that are not initial, it also pushes a transaction handling bill and may
 * register a distributed consistency service. The first bill decides the ifm or cim entity for the
 * whole batch.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;
import kd.tmc.fbp.service.consistency.helper.ConsistencyHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 存款服务-存款赎回审核
 */
public class DepositReleaseAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(DepositReleaseAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("amount");
        selector.add("realrevenue");
        selector.add("redeemdate");
        selector.add("apply");
        selector.add("sourcebillid");
        selector.add("redepositamount");

        selector.add("tradechannel");
        selector.add("bankcheckflag");
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("investvarieties");
        selector.add("isrevenue");
        selector.add("releasetype");
        selector.add("currency");
        selector.add("interestrate");
        selector.add("isinit");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 根据赎回单实际收益更新收益单
        this.updateActPreInstAmt(dataEntities);
    }

    /**
     * The three steps run in this order before commit; each filters the batch itself and does
     * nothing when no bill qualifies.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // 反写存款申购单
        writeBackApplyBill(dataEntities);
        // 根据线下赎回单回写对应存款单
        dealReDeposit(dataEntities);
        // 推现金系统
        this.pushRecInfo(dataEntities);
    }

    private void pushRecInfo(DynamicObject[] releaseBills) {
        // Only non-initial settlement-centre bills are pushed, as decided by isAutoPushPayInfo.
        List<Object> autoPushBills = Arrays.stream(releaseBills)
                .filter(this::isAutoPushPayInfo)
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(autoPushBills)) {
            Pair<String, String> entityPair = getEntityPair(releaseBills[0]);
            String entityName = entityPair.getRight();
            // The push runs on the right element of the entity pair, the ifm release entity.
            TmcOperateServiceHelper.execOperate("pushtranshandlebill",
                    entityName,
                    autoPushBills.toArray(),
                    OperateOption.create());
            // 注册分布式服务
            if (DepositHelper.isCimRelateAppSet()) {
                // Registration happens only when isCimRelateAppSet holds, and it names the cim
                // release entity with PushCasBillDtxCallback as callback.
                RecPayConsistencyCtx recPayConsistencyCtx = RecPayConsistencyCtx.newInstance()
                        .setBusinessIds(autoPushBills)
                        .setCallback(new PushCasBillDtxCallback())
                        .setBizEntityName(entityPair.getLeft());
                ConsistencyHelper.registerConsistencyService(recPayConsistencyCtx, ConsistencySceneEnum.RELEASE_ASYNCPUSHREC);
            }
        }
    }

    private void dealReDeposit(DynamicObject[] releaseBills) {
        // Offline bills are keyed by the id of the deposit they release; two offline bills in one
        // batch releasing the same deposit make toMap throw IllegalStateException.
        Map<Long, DynamicObject> releaseBillMap = Arrays.stream(releaseBills)
                .filter(d -> !TradeChannelEnum.isOnLine(d.getString("tradechannel")))
                .collect(Collectors.toMap(r -> r.getLong("finbillno.id"), r -> r));
        if (EmptyUtil.isEmpty(releaseBillMap)) {
            return;
        }
        // The settlement-centre flag of the first bill chooses between ifm_deposit and cim_deposit
        // for all loaded deposits.
        String entityName = DepositHelper.isSettleCenterBill(releaseBills[0]) ? "ifm_deposit" : "cim_deposit";
        DynamicObject[] depositBills = TmcDataServiceHelper.load(releaseBillMap.keySet().toArray(),
                MetadataServiceHelper.getDataEntityType(entityName));
        DepositHelper.batchSetSrcDepositBillValues(depositBills, releaseBillMap);
        SaveServiceHelper.save(depositBills);
    }

    private void writeBackApplyBill(DynamicObject[] depositReleaseBills) {
        List<DynamicObject> releaseBills = Arrays.stream(depositReleaseBills)
                .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("apply")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(releaseBills)) {
            return;
        }
        // Apply ids are collected as a set, so several releases sharing one application load and
        // update it once; every loaded application is set to handled whatever its current status.
        Set<Long> applyIds = releaseBills.stream()
                .map(d -> d.getLong("apply.id"))
                .collect(Collectors.toSet());
        DynamicObject[] releaseApplys = TmcDataServiceHelper.load("cim_deposit_apply",
                "applystatus", new QFilter("id", "in", applyIds).toArray());
        if (EmptyUtil.isEmpty(releaseApplys)) {
            return;
        }
        for (DynamicObject releaseApply : releaseApplys) {
            releaseApply.set("applystatus", DepositApplyStatusEnum.HANDLED.getValue());
        }
        SaveServiceHelper.save(releaseApplys);
    }

    private Pair<String, String> getEntityPair(DynamicObject releaseBill) {
        // The left element is the cim release entity used for consistency registration and the
        // right the ifm entity that receives the push; notice deposits use the notice release
        // pair.
        if (DepositHelper.isNoticeDeposit(releaseBill)) {
            return Pair.of("cim_noticerelease", "ifm_notice_release");
        }
        return Pair.of("cim_release", "ifm_release");
    }

    private boolean isAutoPushPayInfo(DynamicObject releaseBill) {
        return !releaseBill.getBoolean("isinit")
                && DepositHelper.isSettleCenterBill(releaseBill);
    }

    private void updateActPreInstAmt(DynamicObject[] releaseBills) {
        // Bills with isrevenue map their own id to realrevenue; Collectors.toMap throws
        // NullPointerException on a null value, so each such bill needs realrevenue set.
        Map<Long, BigDecimal> releaseBillMap = Arrays.stream(releaseBills)
                .filter(d -> d.getBoolean("isrevenue"))
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getBigDecimal("realrevenue")));
        if (EmptyUtil.isEmpty(releaseBillMap)) {
            return;
        }
        String entityName = DepositHelper.isSettleCenterBill(releaseBills[0]) ? "ifm_dptrevenue" : "cim_dptrevenue";
        // Revenue bills are linked back through srcreleaseid, and the entry fields are loaded
        // because calcRealRate reads them.
        QFilter qFilter = new QFilter("srcreleaseid", "in", releaseBillMap.keySet());
        String selects = "id, billno, srcreleaseid, actpreinstamt, realrate, entrys, entrys.instamt, entrys.instprincipalamt, entrys.instdays, entrys.ratetrandays";
        DynamicObject[] revenueBills = TmcDataServiceHelper.load(entityName, selects, new QFilter[]{qFilter});
        List<String> updateBills = new ArrayList<>(revenueBills.length);
        for (DynamicObject revenueBill : revenueBills) {
            long srcReleaseId = revenueBill.getLong("srcreleaseid");
            BigDecimal realRevenueAmt = releaseBillMap.get(srcReleaseId);
            // Only a revenue bill whose actpreinstamt differs from the release's real revenue is
            // changed. For example, 120 against 125 sets 125 and recalculates the rate from the
            // entry rows, while equal amounts leave the bill untouched.
            if (revenueBill.getBigDecimal("actpreinstamt").compareTo(realRevenueAmt) != 0) {
                revenueBill.set("actpreinstamt", realRevenueAmt);
                DynamicObjectCollection rows = revenueBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isEmpty(rows)) {
                    revenueBill.set("realrate", BigDecimal.ZERO);
                }
                // 正式利率计算逻辑
                revenueBill.set("realrate", DepositHelper.calcRealRate(rows, realRevenueAmt));
                updateBills.add(revenueBill.getString("billno"));
            }
        }
        // When at least one bill changed, all loaded revenue bills are passed to update, and the
        // changed bill numbers are logged one per line.
        if (updateBills.size() > 0) {
            SaveServiceHelper.update(revenueBills);
            logger.info("updateActPreInstAmt : " + String.join("\n", updateBills));
        }
    }

}

/*
 * Shared logic of the deposit bills of the cim module: settlement-centre and notice checks, the
 * values a deposit bill gets on save and submit, the write-back of deposit applications on audit
 * and unaudit, the write-back of a release onto its deposit, and the real rate of a revenue.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SettingServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class DepositHelper {

    /** The largest planned revenue amount that a wealth-product application may carry. */
    public static final BigDecimal RATE_MAX = new BigDecimal("9999999999999.99");

    /** The host setting that tells whether the cim app is joined to the settlement centre's apps. */
    private static final String CIM_RELATE_APP = "cim_relate_app";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Whether the bill's financial institution (finorginfo) is a settlement centre. */
    public static boolean isSettleCenterBill(DynamicObject bill) {
        return isSettleCenter(loadFinOrg(bill));
    }

    /** Whether the bill's deposit variety is a notice deposit. */
    public static boolean isNoticeDeposit(DynamicObject bill) {
        return InvestTypeEnum.isNotice(bill.getString("investvarieties.investtype"));
    }

    public static boolean isCimRelateAppSet() {
        return Boolean.parseBoolean(SettingServiceHelper.getSetting(CIM_RELATE_APP));
    }

    /**
     * Writes audited (or unaudited) deposits back to their deposit-type applications: lastamount
     * goes down by the deposits' amounts on audit and back up on unaudit, and the status follows:
     * HANDLED when nothing is left, PARTHANDLED while part is used, HANDING when all is back.
     */
    public static void writeBackDepositApply(DynamicObject[] deposits, boolean isUnAudit) {
        Map<Long, BigDecimal> amountByApply = new HashMap<>();
        for (DynamicObject deposit : deposits) {
            if (deposit.getDynamicObject("apply") != null) {
                amountByApply.merge(deposit.getLong("apply.id"), deposit.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        if (amountByApply.isEmpty()) {
            return;
        }
        DynamicObject[] applys = TmcDataServiceHelper.load("cim_deposit_apply", "id,applytype,amount,lastamount,applystatus",
                new QFilter("id", "in", amountByApply.keySet()).toArray());
        List<DynamicObject> changed = new ArrayList<>(applys.length);
        for (DynamicObject apply : applys) {
            if (!DepositApplyTypeEnum.isDeposit(apply.getString("applytype"))) {
                continue;
            }
            BigDecimal used = amountByApply.get(apply.getLong("id"));
            BigDecimal lastAmount = apply.getBigDecimal("lastamount").add(isUnAudit ? used : used.negate());
            apply.set("lastamount", lastAmount);
            DepositApplyStatusEnum status = lastAmount.signum() <= 0 ? DepositApplyStatusEnum.HANDLED
                    : lastAmount.compareTo(apply.getBigDecimal("amount")) >= 0 ? DepositApplyStatusEnum.HANDING
                    : DepositApplyStatusEnum.PARTHANDLED;
            apply.set("applystatus", status.getValue());
            changed.add(apply);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** scorg is the settlement centre's org when finorginfo is a settlement centre, else empty. */
    public static void setScOrg(DynamicObject deposit) {
        DynamicObject finOrg = loadFinOrg(deposit);
        deposit.set("scorg", isSettleCenter(finOrg) ? finOrg.getDynamicObject("org") : null);
    }

    /** A saved or submitted deposit starts unredeemed. */
    public static void setDepositBillValues(DynamicObject deposit) {
        deposit.set("surplusamount", deposit.getBigDecimal("amount"));
        deposit.set("redeemamount", BigDecimal.ZERO);
    }

    /** A submitted deposit starts with no entry rows. */
    public static void depositSubmitResetEntry(List<DynamicObject> deposits) {
        deposits.forEach(d -> d.getDynamicObjectCollection("entrys").clear());
    }

    /** The interest date plus the notice days, or null when either is missing. */
    public static Date getAutoReDepositDate(DynamicObject deposit) {
        Date intDate = deposit.getDate("intdate");
        if (intDate == null || deposit.get("prenoticeday") == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(intDate);
        calendar.add(Calendar.DAY_OF_MONTH, (int) deposit.getLong("prenoticeday"));
        return calendar.getTime();
    }

    /** Removes the one link from the source bill to the target bill. */
    public static void deleteBotpRation(String targetEntity, long targetId, String srcEntity, long srcId) {
        BFTrackerServiceHelper.deleteRelation(srcEntity, srcId, targetEntity, targetId);
    }

    /**
     * Writes a release onto the deposit it releases: the released amount adds up in redeemamount,
     * the rest is surplusamount, and the deposit ends on the release date when nothing is left.
     */
    public static void setSrcDepositBillValues(DynamicObject deposit, DynamicObject release) {
        BigDecimal redeemAmount = deposit.getBigDecimal("redeemamount").add(release.getBigDecimal("amount"));
        BigDecimal surplusAmount = deposit.getBigDecimal("amount").subtract(redeemAmount);
        Date redeemDate = release.getDate("redeemdate");
        deposit.set("redeemamount", redeemAmount);
        deposit.set("surplusamount", surplusAmount);
        deposit.set("lastredeemdate", redeemDate);
        if (surplusAmount.signum() <= 0) {
            deposit.set("bizstatus", FinServiceStatusEnum.subscribe_end.getValue());
            deposit.set("cleardate", redeemDate);
        } else {
            deposit.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
        }
    }

    /** setSrcDepositBillValues for each deposit that has a release, keyed by deposit id. */
    public static void batchSetSrcDepositBillValues(DynamicObject[] deposits, Map<Long, DynamicObject> releaseByDepositId) {
        for (DynamicObject deposit : deposits) {
            DynamicObject release = releaseByDepositId.get(deposit.getLong("id"));
            if (release != null) {
                setSrcDepositBillValues(deposit, release);
            }
        }
    }

    /**
     * The yearly rate in percent that gives the real revenue over the entry rows:
     * realRevenue * 100 / sum(instprincipalamt * instdays / ratetrandays); 0 with no rows or a zero
     * sum.
     */
    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal realRevenue) {
        BigDecimal base = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal rateDays = row.getBigDecimal("ratetrandays");
            if (rateDays.signum() != 0) {
                base = base.add(row.getBigDecimal("instprincipalamt").multiply(row.getBigDecimal("instdays"))
                        .divide(rateDays, 10, RoundingMode.HALF_UP));
            }
        }
        return base.signum() == 0 ? BigDecimal.ZERO : realRevenue.multiply(HUNDRED).divide(base, 4, RoundingMode.HALF_UP);
    }

    /** The deposits (fixed-term or notice) that the revenue bills' sourcebillid name, by id. */
    public static Map<Long, DynamicObject> getDepositId2BillMap(DynamicObject[] revenueBills) {
        Set<Long> depositIds = Arrays.stream(revenueBills).map(r -> r.getLong("sourcebillid")).collect(Collectors.toSet());
        Map<Long, DynamicObject> deposits = new HashMap<>();
        for (String entity : Arrays.asList("cim_deposit", "cim_noticedeposit")) {
            for (DynamicObject deposit : TmcDataServiceHelper.load(entity, "id,lastrevenuedate",
                    new QFilter("id", "in", depositIds).toArray())) {
                deposits.put(deposit.getLong("id"), deposit);
            }
        }
        return deposits;
    }

    private static DynamicObject loadFinOrg(DynamicObject bill) {
        DynamicObject finOrgInfo = bill.getDynamicObject("finorginfo");
        if (finOrgInfo == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadFromCache("bd_finorginfo", "id, finorgtype.type, org",
                new QFilter("id", "=", finOrgInfo.getPkValue()).toArray()).get(finOrgInfo.getPkValue());
    }

    private static boolean isSettleCenter(DynamicObject finOrg) {
        return finOrg != null && StringUtils.equals(finOrg.getString("finorgtype.type"), FinOrgTypeEnum.CLEARINGHOUSE.getValue());
    }
}

/*
 * Runs submit-time checks on financial apply bills, which are either purchases or redemptions of
 * an earlier subscription. validate first runs per-bill checks that need no query: rate and amount
 * ranges, scheme and product card rows, required fields, and for redemptions the linked
 * subscription, amount or copies, and dates. Only bills that pass all of these go on to two
 * database-backed redemption checks. One looks for an unaudited cim_redeem bill on the same
 * subscription; the other compares against the last redemption date from RedeemBillHelper. Each
 * stage passes on the bills still unflagged, and every failure is recorded with addErrorMessage
 * rather than thrown.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 理财申购单提交校验器
 */
public class FinApplySubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields these checks read to the parent's property list, so they are loaded on the
     * entities handed to validate.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("inquiry");
        selector.add("finsubscribe");
        selector.add("redemptiondate");
        selector.add("redemptionamount");
        selector.add("redeemway");
        selector.add("redemptioncopies");
        selector.add("s_entry");
        selector.add("entry");
        selector.add("product");
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("c_product");
        selector.add("c_finorginfo");
        return selector;
    }

    /**
     * A bill rejected in the first stage never reaches the query stage. The user therefore sees
     * the simple-field messages first, and the database checks run only on bills that are
     * otherwise complete.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 第一步，校验单据提交合法性，返回合法单据进行下一步
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            boolean isPass = someSimpleValidate(extendedDataEntity);
            if (isPass) {
                dataEntityList.add(extendedDataEntity);
            }
        }
        // 第二步 查询单据下存在的流程单据（单查询）
        validateNeedQueryDb(dataEntityList);
    }

    /**
     * Chains the two query-backed checks, each working only on the bills the previous one let
     * through. Empty input returns at once, so no query is issued.
     */
    private List<ExtendedDataEntity> validateNeedQueryDb(List<ExtendedDataEntity> dataEntityList) {

        if(EmptyUtil.isEmpty(dataEntityList)){
            return dataEntityList;
        }

        // The open-redeem-bill check runs before the date check. A redemption that already has an
        // in-process redeem bill is dropped there and gets only that one message.
        dataEntityList = validateExistDownStream(dataEntityList);

        dataEntityList = validateLastRedeemDate(dataEntityList);

        return dataEntityList;
    }

    /**
     * Purchase bills (any applytype other than redeem) pass through without checking. Redemption
     * bills are checked by the subscription id in finsubscribe. If there are no redemptions, only
     * the purchase list is returned and the helper is never called.
     */
    private List<ExtendedDataEntity> validateLastRedeemDate(List<ExtendedDataEntity> dataEntityList) {

        if(EmptyUtil.isEmpty(dataEntityList)){
            return dataEntityList;
        }

        List<ExtendedDataEntity> purchaseBillList = dataEntityList.stream()
                .filter(r->!FinApplyTypeEnum.REDEEM.getValue().equals(r.getDataEntity().getString("applytype")))
                .collect(Collectors.toList());
        List<Long> finsubIdList = dataEntityList.stream()
                .map(r->r.getDataEntity())
                .filter(r ->
                        FinApplyTypeEnum.REDEEM.getValue().equals(r.getString("applytype")))
                .map(r->r.getLong("finsubscribe.id"))
                .collect(Collectors.toList());

        if(EmptyUtil.isEmpty(finsubIdList)) {
            return purchaseBillList;
        }

        // Maps subscription id to the last redemption date. A subscription missing from the map
        // has no earlier date to compare against.
        Map<Long, Date> finsubMap = RedeemBillHelper.checkLastRedeemDate(finsubIdList);

        List<ExtendedDataEntity> resultList = new ArrayList<>(purchaseBillList);
        for (ExtendedDataEntity extData : dataEntityList) {
            if (purchaseBillList.contains(extData)) {
                continue;
            }
            DynamicObject applyBill = extData.getDataEntity();
            Date lastRedeemDate = finsubMap.get(applyBill.getLong("finsubscribe.id"));
            // before() is strict, so a redemption dated the same day as the last one passes. Only
            // a strictly earlier day is rejected: if the last date is day D, day D-1 fails and day
            // D passes.
            if(EmptyUtil.isNoEmpty(lastRedeemDate)
                    && applyBill.getDate("redemptiondate").before(lastRedeemDate)){
                addErrorMessage(extData,String.format(
                                ResManager.loadKDString("赎回日期必须大于等于上一次的赎回日期[%s]。",
                                        "FinApplySubmitValidator_7", "tmc-cim-business", new Object[0]),
                                DateUtils.formatString(lastRedeemDate, "yyyy-MM-dd")));
            }else{
                resultList.add(extData);
            }
        }

        return resultList;
    }

    /**
     * Splits the bills the same way as validateLastRedeemDate, then blocks any redemption whose
     * subscription already has a cim_redeem bill that is not yet audited. Purchases pass through
     * unchecked, and with no redemptions no query is made.
     */
    private List<ExtendedDataEntity> validateExistDownStream(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)){
            return dataEntityList;
        }

        List<ExtendedDataEntity> purchaseBillList = dataEntityList.stream()
                                                            .filter(r->!FinApplyTypeEnum.REDEEM.getValue().equals(r.getDataEntity().getString("applytype")))
                                                            .collect(Collectors.toList());
        List<Long> finsubIdList = dataEntityList.stream()
                                                    .map(r->r.getDataEntity())
                                                    .filter(r ->
                                                            FinApplyTypeEnum.REDEEM.getValue().equals(r.getString("applytype")))
                                                    .map(r->r.getLong("finsubscribe.id"))
                                                    .collect(Collectors.toList());

        if(EmptyUtil.isEmpty(finsubIdList)) {
            return purchaseBillList;
        }

        // finbillno on cim_redeem holds the subscription id. One query covers all redemption bills
        // in the batch.
        QFilter qFilter= new QFilter("finbillno","in",finsubIdList);
        // Only redeem bills that are still in process count; an audited redeem bill does not block
        // a new submission.
        qFilter.and("billstatus","!=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection redeemBills = QueryServiceHelper.query("cim_redeem", "id,finbillno", qFilter.toArray());
        // Keyed by subscription id, so the loop below can find an open redeem bill for each apply
        // bill with a single map lookup. Several open redeem bills on one subscription keep the
        // first.
        Map<Long, Long> fin2RedeemMap = redeemBills.stream()
                                                .collect(Collectors.toMap(r->r.getLong("finbillno"), r->r.getLong("id"), (r1, r2) -> r1));

        List<ExtendedDataEntity> resultList = new ArrayList<>(purchaseBillList);
        for (ExtendedDataEntity extData : dataEntityList) {
            if (purchaseBillList.contains(extData)) {
                continue;
            }
            DynamicObject applyBill = extData.getDataEntity();
            Long redeemId = fin2RedeemMap.get(applyBill.getLong("finsubscribe.id"));
            if(EmptyUtil.isNoEmpty(redeemId)){
                addErrorMessage(extData, ResManager.loadKDString("申购单下存在流程中的赎回单记录未处理，不能提交。", "FinApplySubmitValidator_10", "tmc-cim-business", new Object[0]));
            }else{
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /**
     * Keeps checking after the first failure so the user sees every problem on the bill at once.
     * Returns false if any message was added.
     */
    private boolean someSimpleValidate(ExtendedDataEntity extendedDataEntity) {

        boolean isPass = true;

        DynamicObject finApply = extendedDataEntity.getDataEntity();
        String applyType = finApply.getString("applytype");
        BigDecimal planAmount = finApply.getBigDecimal("planamount");
        BigDecimal planRevenue = finApply.getBigDecimal("planrevenue");

        // For a redemption, planrevenue must lie between -100 and 100 inclusive: 150 or -101
        // fails, while -100 and 100 pass.
        if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
            // 预计收益率 （%）100~-100
            if (planRevenue.compareTo(new BigDecimal("100")) > 0
                    || planRevenue.compareTo(new BigDecimal("-100")) < 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("“预计收益率（%）”请录入【0，100】的数值。",
                        "FinApplySubmitValidator_16", "tmc-cim-business", new Object[0]));
                isPass = false;
            }

            // Redemption-specific checks run even when the rate check already failed, so their
            // messages are added too.
            boolean isInnerPass = checkRedeemTypeParam(extendedDataEntity, finApply);
            if (!isInnerPass) {
                isPass = false;
            }
        }

        // For a purchase, planrevenue must lie between 0 and 100 inclusive; -1 fails and 0 passes.
        if (FinApplyTypeEnum.PURCHASE.getValue().equals(finApply.getString("applytype"))) {
            // 预计收益率 （%）0~100
            if (planRevenue.compareTo(new BigDecimal("100")) > 0
                    || planRevenue.compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("“预计收益率（%）”请录入[0，100]的数值。",
                        "FinApplySubmitValidator_17", "tmc-cim-business", new Object[0]));
                isPass = false;
            }
            // 预计收益金额需要大于0
            if (planAmount.compareTo(DepositHelper.RATE_MAX) > 0 || planAmount.compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("预计收益金额应大于0。", "FinApplySubmitValidator_18", "tmc-cim-business", new Object[0]));
                isPass = false;
            }

            // When inquiry is set, the bill needs at least one row in either s_entry or entry. It
            // fails only when both collections are empty.
            if (finApply.getBoolean("inquiry")) {
                DynamicObjectCollection schemeCards = finApply.getDynamicObjectCollection("s_entry");
                DynamicObjectCollection entrys = finApply.getDynamicObjectCollection("entry");
                if (CollectionUtils.isEmpty(schemeCards) && CollectionUtils.isEmpty(entrys)) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("请填写理财方案信息。", "FinApplySubmitValidator_5", "tmc-cim-business", new Object[0]));
                    isPass = false;
                }
            }
            // SuperMarketHelper returns one message per problem on the product card, and each is
            // added as its own error.
            List<String> errMsgs = SuperMarketHelper.getValidateProductCardMsgs(finApply, "");
            if (EmptyUtil.isNoEmpty(errMsgs)) {
                for (String errMsg : errMsgs) {
                    addErrorMessage(extendedDataEntity, errMsg);
                    isPass = false;
                }
            }
        }

        // 必录字段校验
        Pair<Boolean, String> validateResult = validateMustInput(finApply);
        // validateMustInput runs for every bill, but its result is applied only when inquiry is
        // off. Missing labels are joined into one message.
        if (!finApply.getBoolean("inquiry") && !validateResult.getLeft()) {
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("请按要求填写%s。", "FinApplySubmitValidator_4", "tmc-cim-business", new Object[0]), validateResult.getRight()));
            isPass = false;
        }
        return isPass;
    }

    /**
     * Returns at once when no subscription is selected, because every later check reads the
     * subscription's remaining amount, copies and dates. A missing redemption date also ends the
     * method early, since both date comparisons need it.
     */
    private boolean checkRedeemTypeParam(ExtendedDataEntity extendedDataEntity, DynamicObject finApply) {
        boolean isPass = true;

        DynamicObject finSubscribe = finApply.getDynamicObject("finsubscribe");
        if(EmptyUtil.isEmpty(finSubscribe)){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择理财申购单。", "FinApplySubmitValidator_6", "tmc-cim-business", new Object[0]));
            isPass = false;
            return isPass;
        }

        BigDecimal redemptionAmount = finApply.getBigDecimal("redemptionamount");
        if(EmptyUtil.isEmpty(redemptionAmount)){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写赎回金额。", "FinApplySubmitValidator_12", "tmc-cim-business", new Object[0]));
            isPass = false;
        }


        String redeemWay = finApply.getString("redeemway");
        // Redemption by copies compares redemptioncopies with the subscription's surpluscopies.
        // Any other redeemway, including an empty one, compares redemptionamount with
        // surplusamount.
        if(RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal surplusCopies = finSubscribe.getBigDecimal("surpluscopies");
            BigDecimal copies = finApply.getBigDecimal("redemptioncopies");
            if (EmptyUtil.isEmpty(copies)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写赎回份数。", "FinApplySubmitValidator_15", "tmc-cim-business", new Object[0]));
                isPass = false;
            }
            // Equal counts pass: with surpluscopies 10, redeeming 10 passes and 11 fails.
            if (copies.compareTo(surplusCopies) > 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("赎回份数必须小于等于申购单的剩余份数。", "FinApplySubmitValidator_14", "tmc-cim-business", new Object[0]));
                isPass = false;
            }
        } else {
            BigDecimal amount = finSubscribe.getBigDecimal("surplusamount");
            // Equal amounts pass: with surplusamount 1000, a redemption of 1000 passes and 1200
            // fails.
            if(redemptionAmount.compareTo(amount)>0){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("赎回金额必须小于等于申购单的剩余金额。", "FinApplySubmitValidator_13", "tmc-cim-business", new Object[0]));
                isPass = false;
            }
        }
        Date redeemDate = finApply.getDate("redemptiondate");
        if(EmptyUtil.isEmpty(redeemDate)){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择赎回日期。", "FinApplySubmitValidator_11", "tmc-cim-business", new Object[0]));
            isPass = false;
            return isPass;
        }

        // 赎回日期须大于申购单的上次收益日；未录入收益时须大于申购日期
        Date lastEndIntDate = finSubscribe.getDate("endinstdate");
        if(lastEndIntDate!=null) {
            // The redemption date must be strictly after the subscription's endinstdate; a date on
            // that same day fails.
            if (redeemDate.compareTo(lastEndIntDate) <= 0) {
                addErrorMessage(extendedDataEntity, String
                        .format(ResManager.loadKDString("赎回日期必须大于当前申购单的上次收益日%s。",
                                        "FinApplySubmitValidator_8", "tmc-cim-business", new Object[0]),
                                DateUtils.formatString(lastEndIntDate, "yyyy-MM-dd")));
                isPass = false;
            }
        }

        Date purchaseDate = finSubscribe.getDate("purchasedate");
        // The purchasedate check applies only when the subscription has no endinstdate. The
        // redemption date must then be strictly after the purchase date, so the purchase day
        // itself fails.
        if(lastEndIntDate == null && !redeemDate.after(purchaseDate)) {
            addErrorMessage(extendedDataEntity, String
                    .format(ResManager.loadKDString("赎回日期必须大于当前申购单的申购日期%s。",
                                    "FinApplySubmitValidator_9", "tmc-cim-business", new Object[0]),
                            DateUtils.formatString(purchaseDate, "yyyy-MM-dd")));
            isPass = false;
        }

        return isPass;
    }

    /**
     * Walks the required fields in insertion order and joins the labels of those that are empty
     * with "、". It returns whether none were missing plus that label string. For example, with
     * productno and amount empty, the result is false and "“理财产品代码”、“理财金额”".
     */
    private Pair<Boolean, String> validateMustInput(DynamicObject finApply) {
        StringJoiner nullFields = new StringJoiner("、");
        Map<String, String> mustInputProps = getMustInputProps();
        String redeemway = finApply.getString("redeemway");
        DynamicObject finOrgInfo = finApply.getDynamicObject("finorginfo");
        Boolean isSuccess = true;
        for (Map.Entry<String, String> propEntry : mustInputProps.entrySet()) {
            String propName = propEntry.getKey();
            Object propValue = finApply.get(propName);
            // productname is judged by its string form, not by the raw property object.
            if (StringUtils.equals("productname", propName)) {
                propValue = finApply.getString(propName);
            }
            if (EmptyUtil.isNoEmpty(propValue)) {
                continue;
            }
            // planrevenue, intdate, revenueproject and revenuetype are required only when
            // redeemway is amount_redeem; under any other way they are skipped. Among the four,
            // planrevenue is reported only when its value compares unequal to zero.
            if (Arrays.asList("planrevenue", "intdate", "revenueproject", "revenuetype").contains(propName)) {
                if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), redeemway)
                        && (!"planrevenue".equals(propEntry.getKey())
                        || finApply.getBigDecimal("planrevenue").compareTo(BigDecimal.ZERO) != 0)) {
                    nullFields.add(propEntry.getValue());
                    isSuccess = false;
                }
                continue;
            }
            if(StringUtils.equals("finaccountf7",propName)){
                if (EmptyUtil.isNoEmpty(finOrgInfo)) {
                    String finOrgType = finOrgInfo.getDynamicObject("finorgtype").getString("number");
                    if(finOrgType.equals("FI-014") && EmptyUtil.isEmpty(finApply.getString("finaccountf7"))){
                        nullFields.add(propEntry.getValue());
                        isSuccess = false;
                    }
                }
                continue;
            }
            if(StringUtils.equals("finaccount",propName)){
                if (EmptyUtil.isNoEmpty(finOrgInfo)) {
                    String finOrgType = finOrgInfo.getDynamicObject("finorgtype").getString("number");
                    if(!finOrgType.equals("FI-014") && EmptyUtil.isEmpty(finApply.getString("finaccount"))){
                        nullFields.add(propEntry.getValue());
                        isSuccess = false;
                    }
                }
                continue;
            }
            // Any other listed field that is empty is reported without further conditions.
            nullFields.add(propEntry.getValue());
            isSuccess = false;
        }
        return Pair.of(isSuccess, nullFields.toString());
    }

    /**
     * A LinkedHashMap keeps the insertion order, so missing fields appear in the message in the
     * order listed here. The map is rebuilt on every call, with keys as property names and values
     * as localized labels.
     */
    private Map<String, String> getMustInputProps() {
        Map<String, String> propMap = new LinkedHashMap<>(32);
        propMap.put("productno", ResManager.loadKDString("“理财产品代码”", "FinApplySchemeSaveValidator_1", "tmc-cim-business", new Object[0]));
        propMap.put("productname", ResManager.loadKDString("“理财产品名称”", "FinApplySchemeSaveValidator_2", "tmc-cim-business", new Object[0]));
        propMap.put("investvarieties", ResManager.loadKDString("“投资品种”", "FinApplySchemeSaveValidator_3", "tmc-cim-business", new Object[0]));
        propMap.put("finorginfo", ResManager.loadKDString("“发行机构”", "FinApplySchemeSaveValidator_4", "tmc-cim-business", new Object[0]));
        propMap.put("valuedate", ResManager.loadKDString("“理财开始日”", "FinApplySchemeSaveValidator_6", "tmc-cim-business", new Object[0]));
        propMap.put("redeemway", ResManager.loadKDString("“赎回方式”", "FinApplySchemeSaveValidator_7", "tmc-cim-business", new Object[0]));
        propMap.put("amount", ResManager.loadKDString("“理财金额”", "FinApplySchemeSaveValidator_8", "tmc-cim-business", new Object[0]));
        propMap.put("planrevenue", ResManager.loadKDString("“预计收益率（%）”", "FinApplySchemeSaveValidator_11", "tmc-cim-business", new Object[0]));
        propMap.put("basis", ResManager.loadKDString("“计息基准”", "FinApplySchemeSaveValidator_13", "tmc-cim-business", new Object[0]));
        propMap.put("intdate", ResManager.loadKDString("“起息日”", "FinApplySchemeSaveValidator_14", "tmc-cim-business", new Object[0]));
        propMap.put("bonusway", ResManager.loadKDString("“分红方式”", "FinApplySchemeSaveValidator_15", "tmc-cim-business", new Object[0]));
        propMap.put("revenueproject", ResManager.loadKDString("“收益方案”", "FinApplySchemeSaveValidator_16", "tmc-cim-business", new Object[0]));
        propMap.put("risklevel", ResManager.loadKDString("“风险等级”", "FinApplySchemeSaveValidator_17", "tmc-cim-business", new Object[0]));
        propMap.put("revenuetype", ResManager.loadKDString("“收益类型”", "FinApplySchemeSaveValidator_18", "tmc-cim-business", new Object[0]));
        return propMap;
    }

    /**
     * 校验产品卡片信息，逐条添加错误信息
     */
    private void validateAmountAndProduct(DynamicObject finApply,
                                          ExtendedDataEntity extendedDataEntity) {

        List<String> errMsgs = SuperMarketHelper.getValidateProductCardMsgs(finApply, "");
        if (EmptyUtil.isNoEmpty(errMsgs)) {
            for (String errMsg : errMsgs) {
                addErrorMessage(extendedDataEntity, errMsg);
            }
        }
    }

}

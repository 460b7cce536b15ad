/*
 * Checks redeem bills on submit and attaches an error message to each bill that fails. validate
 * first runs the per-bill field and date checks in someSimpleValidate, which also calls
 * validateRedeemAmtWhenPrdExist for product redeem limits, and keeps only the bills that pass. It
 * then narrows that list through three batch checks that query stored data: the redeem date must
 * not be earlier than the last recorded one, the subscription bill must have no other in-process
 * redeem bill, and it must have no unaudited revenue bill. Each batch stage returns only its
 * survivors, so a bill gets at most one message from those stages and later queries cover fewer
 * bills.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.SupermarketCardEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Keeps no per-call state beyond the static logger; the checks hand filtered lists from one to the
 * next instead.
 */
public class RedeemBillSubmitValidator extends AbstractTmcBizOppValidator {

    private static final Log LOG = LogFactory.getLog(RedeemBillSubmitValidator.class);

    @Override
    public List<String> getSelector() {
        // Appends to the parent's list the redeem-bill properties the checks below read, so a new
        // check on another property needs its key added here.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("redeemdate");
        selector.add("isrevenue");
        selector.add("redeemway");
        selector.add("realrevenue");
        selector.add("copies");
        selector.add("amount");
        selector.add("iopv");
        selector.add("isrenewal");
        selector.add("renewalamount");
        selector.add("renewalcopies");
        selector.add("renewaliopv");
        selector.add("isinit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Bills that fail any simple check are left out, so the database-backed checks below never
        // query for them or add a second round of messages.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean isPass = someSimpleValidate(dataEntity);
            if (isPass) {
                dataEntityList.add(dataEntity);
            }
        }

        // 提交动作 -- 校验1:赎回单日期
        dataEntityList = validateRedeemDate(dataEntityList);

        // 提交动作 -- 校验2:申购单下存在流程中的赎回单记录
        dataEntityList = validateExistDoingRedeem(dataEntityList);

        // 提交动作 -- 校验3:申购单下存在流程中的收益记录。
        validateExistDoingRevenueBill(dataEntityList);
    }

    /**
     * Only bills with isrevenue set supply subscription ids to the query and are looked up in the
     * result. For example, bill A (isrevenue, subscription 10) and bill B (no revenue,
     * subscription 10): the query finds revenue bill 7 on subscription 10, the map becomes
     * {10: 7}, and only A is rejected, as when B is submitted alone.
     */
    private List<ExtendedDataEntity> validateExistDoingRevenueBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<ExtendedDataEntity> hasRevenueList = dataEntityList.stream()
                .filter(r -> r.getDataEntity().getBoolean("isrevenue"))
                .collect(Collectors.toList());
        // When no bill has revenue, the list is returned unchanged and no query runs.
        if (EmptyUtil.isEmpty(hasRevenueList)) {
            return dataEntityList;
        }
        List<Long> finIdList = hasRevenueList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getDynamicObject("finbillno"))
                .map(r -> r.getLong("id")).collect(Collectors.toList());

        // Any status other than audited counts as still in process.
        QFilter submitFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        QFilter idFilter = new QFilter("finbillno", "in", finIdList);
        DynamicObjectCollection dbRevenueBills = QueryServiceHelper.query(
                "cim_revenue",
                "id,finbillno",
                new QFilter[] {submitFilter, idFilter});
        // The merge function keeps the later id when one subscription has several unaudited
        // revenue bills; only the presence of a key matters below.
        Map<Long, Long> fin2RevMap = dbRevenueBills.stream()
                .collect(Collectors.toMap(r -> r.getLong("finbillno"), r -> r.getLong("id"), (r1, r2) -> r2));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject redeem = extData.getDataEntity();
            // The dotted path reads the referenced subscription id, the same value collected
            // through getDynamicObject("finbillno") above.
            Long dbRevenueId = redeem.getBoolean("isrevenue") ? fin2RevMap.get(redeem.getLong("finbillno.id")) : null;
            if (EmptyUtil.isNoEmpty(dbRevenueId)) {
                addErrorMessage(extData, ResManager.loadKDString("申购单下存在流程中的收益记录，请先处理。",
                        "RedeemBillSubmitValidator_2", "tmc-cim-business"));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

    /**
     * Runs after the date check, so only bills with a valid redeem date are looked up. A non-empty
     * redeem id mapped to a bill's subscription rejects that bill.
     */
    private List<ExtendedDataEntity> validateExistDoingRedeem(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // The map is keyed by subscription id and built from the whole list in one call, rather
        // than with one query per bill.
        Map<Long, Long> fin2RedMap = RedeemBillHelper.getFinRedMapFromDb(dataEntityList);

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject redeem = extData.getDataEntity();
            Long dbRedeemId = fin2RedMap.get(redeem.getLong("finbillno.id"));
            if (EmptyUtil.isNoEmpty(dbRedeemId)) {
                addErrorMessage(extData, ResManager.loadKDString("申购单下存在流程中的赎回单记录未处理，不能提交。",
                        "RedeemBillSubmitValidator_1", "tmc-cim-business"));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

    private List<ExtendedDataEntity> validateRedeemDate(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // Collects the subscription id of every bill so that one helper call can return the last
        // redeem date for all of them.
        List<Long> finIdList = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getDynamicObject("finbillno"))
                .map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        // Subscriptions missing from the returned map have no earlier date and pass.
        Map<Long, Date> id2DateMap = RedeemBillHelper.checkLastRedeemDate(finIdList);

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject redeem = extData.getDataEntity();
            Date lastRedeemDate = id2DateMap.get(redeem.getLong("finbillno.id"));
            // The before() test is strict, so a redeem date equal to the last one passes and a
            // date one day earlier fails. The message shows the last date as yyyy-MM-dd.
            if (EmptyUtil.isNoEmpty(lastRedeemDate) && redeem.getDate("redeemdate").before(lastRedeemDate)) {
                addErrorMessage(extData, String.format(
                        ResManager.loadKDString("赎回日期必须大于等于上一次的赎回日期[%s]。", "RedeemBillSaveValidator_1", "tmc-cim-business"),
                        DateUtils.formatString(lastRedeemDate, "yyyy-MM-dd")));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

    /**
     * Needs no database query except the product lookup at the end. It runs every check instead of
     * stopping at the first failure, so the user sees all missing fields at once. It returns false
     * if any check failed.
     */
    private boolean someSimpleValidate(ExtendedDataEntity dataEntity){
        boolean isPass = true;
        DynamicObject redeem = dataEntity.getDataEntity();
        // 是否有收益
        boolean isRevenue = redeem.getBoolean("isrevenue");
        // 是否续期
        boolean isRenewal = redeem.getBoolean("isrenewal");
        // 赎回方式
        String redeemWay = redeem.getString("redeemway");
        // 渠道
        String tradeChannel = redeem.getString("tradechannel");
        // 关联申购单
        DynamicObject finBillF7 = redeem.getDynamicObject("finbillno");
        // 是否存续期前初始化单据
        boolean isinit = redeem.getBoolean("isinit");

        // Amount redeems need an amount, an actual revenue when isrevenue is set and the channel
        // is not online, and a renewal amount when renewing.
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            // 赎回金额
            BigDecimal amount = redeem.getBigDecimal("amount");
            if (EmptyUtil.isEmpty(amount)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"赎回金额\"。",
                        "RedeemBillSaveValidator_3", "tmc-cim-business"));
                isPass = false;
            }
            if (EmptyUtil.isEmpty(redeem.getBigDecimal("realrevenue")) && isRevenue
                    && !TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"实际收益\"。",
                        "RedeemBillSubmitValidator_4", "tmc-cim-business"));
                isPass = false;
            }
            if (isRenewal && EmptyUtil.isEmpty(redeem.getBigDecimal("renewalamount"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"理财续期金额\"。",
                        "RedeemBillSubmitValidator_5", "tmc-cim-business"));
                isPass = false;
            }
            // 按金额赎回且非初始化单据时，赎回金额不能超过申购单剩余金额
            if (!isinit && amount.compareTo(finBillF7.getBigDecimal("surplusamount")) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("赎回金额必须小于等于申购单的剩余金额。",
                        "RedeemBillSubmitValidator_8", "tmc-cim-business"));
                isPass = false;
            }
        }
        // Copies redeems need a copy count, a unit net value unless the channel is online, and
        // renewal copies and unit net value when renewing. A redeemway matching neither value
        // skips both blocks.
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            // 赎回份数
            BigDecimal copies = redeem.getBigDecimal("copies");
            if (EmptyUtil.isEmpty(copies)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"赎回份数\"。",
                        "RedeemBillSaveValidator_4", "tmc-cim-business"));
                isPass = false;
            }
            BigDecimal iopv = redeem.getBigDecimal("iopv");
            if (EmptyUtil.isEmpty(iopv) && !TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"单位净值\"。",
                        "RedeemBillSaveValidator_5", "tmc-cim-business"));
                isPass = false;
            }
            if (isRenewal && EmptyUtil.isEmpty(redeem.getBigDecimal("renewalcopies"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"续期购买份数\"。",
                        "RedeemBillSubmitValidator_6", "tmc-cim-business"));
                isPass = false;
            }
            if (isRenewal && EmptyUtil.isEmpty(redeem.getBigDecimal("renewaliopv"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"续期单位净值\"。",
                        "RedeemBillSubmitValidator_7", "tmc-cim-business"));
                isPass = false;
            }
            // 按份数赎回、非初始化单据且渠道不是线上时，赎回份数不能超过申购单剩余份数
            if (!isinit && copies.compareTo(finBillF7.getBigDecimal("surpluscopies")) > 0 &&
                    !TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("赎回份数必须小于等于申购单的剩余份数。",
                        "RedeemBillSubmitValidator_9", "tmc-cim-business"));
                isPass = false;
            }
        }
        // 赎回日期和最后收益日期比较
        Date redeemDate = redeem.getDate("redeemdate");
        Date lastEndIntDate = finBillF7.getDate("endinstdate");
        // Skipped when either date is missing. Otherwise the redeem date must be strictly after
        // the last interest end date, so the same day fails because compareTo gives 0.
        if (!EmptyUtil.isAnyoneEmpty(redeemDate, lastEndIntDate) && redeemDate.compareTo(lastEndIntDate) <= 0) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("赎回单的赎回日期必须大于当前申购单的上次收益日%s。",
                    "RedeemBillSaveValidator_7", "tmc-cim-business"),
                    DateUtils.formatString(lastEndIntDate, "yyyy-MM-dd")));
            isPass = false;
        }
        //赎回日期和申购日期比较
        Date purchaseDate = finBillF7.getDate("purchasedate");
        // Applies only when the subscription has no interest end date, so each bill is held to
        // exactly one of these two date floors. !after() makes a redeem on the purchase date
        // itself fail.
        if(lastEndIntDate == null && redeemDate != null && !redeemDate.after(purchaseDate)){
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("赎回单的赎回日期必须大于当前申购单的申购日期%s。",
                            "RedeemBillSaveValidator_2", "tmc-cim-business"),
                    DateUtils.formatString(purchaseDate, "yyyy-MM-dd")));
            isPass = false;
        }

        // Runs even after earlier failures, so product-limit messages are added alongside any
        // field messages.
        boolean validResult = validateRedeemAmtWhenPrdExist(redeem, dataEntity);
        if (!validResult) {
            isPass = false;
        }
        return isPass;
    }

    /**
     * Applies only when the subscription references a product. It loads that product's
     * cim_supermarket record to get its bank category and card id, maps the category's type_code
     * to a card entity through SupermarketCardEnum, and loads the card record to compare the
     * redeem amount with that bank's limits. It returns true when no card entity or no card record
     * is found.
     */
    private boolean validateRedeemAmtWhenPrdExist(DynamicObject redeem, ExtendedDataEntity dataEntity) {
        boolean isPass = true;
        Optional<DynamicObject> prdOption = Optional.ofNullable(redeem.getDynamicObject("finbillno"))
                .map(r -> r.getDynamicObject("product"));

        if (prdOption.isPresent()) {
            DynamicObject product = prdOption.get();
            DynamicObject productBill = TmcDataServiceHelper.loadSingle(product.getPkValue(), "cim_supermarket", "bankcate,prdcardid");
            // A missing bank category gives an empty type code, which is still passed to
            // getCardEntity.
            String typeCode = Optional.ofNullable(productBill.getDynamicObject("bankcate"))
                    .map(r -> r.getString("type_code"))
                    .orElse("");
            String cardEntity = SupermarketCardEnum.getCardEntity(typeCode);
            // A category with no card entity has no redeem limits to check.
            if (EmptyUtil.isEmpty(cardEntity)) {
                return isPass;
            }
            // The card is loaded from the entity chosen above, with the property list that
            // SuperMarketHelper gives for that entity, filtered by the product's prdcardid.
            DynamicObject prdCardBill = TmcDataServiceHelper.loadSingle(cardEntity,
                    SuperMarketHelper.getCardPropByEntityWhenRedeem(cardEntity),
                    new QFilter[]{new QFilter("id", "=", productBill.getLong("prdcardid"))});

            if (EmptyUtil.isEmpty(prdCardBill)) {
                return isPass;
            }
            // The amount field is read here whatever the redeem way.
            BigDecimal redeemAmt = redeem.getBigDecimal("amount");
            // For this card only a lower bound applies, and an amount equal to icbc_mincopy
            // passes.
            if (StringUtils.equals("cim_market_icbc", cardEntity)) {
                BigDecimal minRedeemAmt = prdCardBill.getBigDecimal("icbc_mincopy");
                if (redeemAmt.compareTo(minRedeemAmt) < 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“理财金额”必须大于等于该理财产品的“单笔赎回最低金额”。",
                            "RedeemBillSubmitValidator_11", "tmc-cim-business"));
                    isPass = false;
                }
            } else if (StringUtils.equals("cim_market_cmb", cardEntity)) {
                BigDecimal redeemFloor = prdCardBill.getBigDecimal("cmb_redeemfloor");
                BigDecimal redeemCeil = prdCardBill.getBigDecimal("cmb_redeemceil");
                // Both bounds are inclusive. With a floor of 100 and a ceiling of 5000, both 100
                // and 5000 pass and 99.99 fails. The log line records the three values behind the
                // rejection.
                if (redeemAmt.compareTo(redeemFloor) < 0 || redeemAmt.compareTo(redeemCeil) > 0) {
                    LOG.info("赎回金额：{},赎回上限：{}，赎回下限：{}", redeemAmt, redeemCeil, redeemFloor);
                    addErrorMessage(dataEntity, ResManager.loadKDString("“赎回金额”必须在该理财产品的“赎回下限”与“赎回上限”之间。",
                            "RedeemBillSubmitValidator_10", "tmc-cim-business"));
                    isPass = false;
                }
            } else if (StringUtils.equals("cim_market_abc", cardEntity)) {
                BigDecimal redeemFloor = prdCardBill.getBigDecimal("abc_redeemminamt");
                BigDecimal redeemCeil = prdCardBill.getBigDecimal("abc_redeemmaxamt");
                if (redeemAmt.compareTo(redeemFloor) < 0 || redeemAmt.compareTo(redeemCeil) > 0) {
                    LOG.info("赎回金额：{},赎回上限：{}，赎回下限：{}", redeemAmt, redeemCeil, redeemFloor);
                    addErrorMessage(dataEntity, ResManager.loadKDString("“赎回金额”必须在该理财产品的“赎回起点金额”与“赎回最高金额”之间。",
                            "RedeemBillSubmitValidator_12", "tmc-cim-business"));
                    isPass = false;
                }
            }

        }
        return isPass;
    }
}

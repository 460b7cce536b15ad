/*
 * Base for save validators of deposit and wealth-product bills. Its own validate does nothing;
 * subclasses choose which protected checks to run and in what order. Each check reads fields from
 * the entity's data object, compares dates or amounts, and only adds a localized error message
 * without throwing, so several checks can flag the same bill. Date checks are skipped when either
 * date is missing, and most use strict ordering, so equal dates fail. getSelector lists the fields
 * these helpers read, so subclasses that extend it load them too.
 */
package kd.tmc.cim.bussiness.validate.consistence;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.InterestTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ConsistenceSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Starts from the parent's list and appends to it; subclasses that call super receive
        // these fields plus their own.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("expiredate");
        selector.add("intdate");
        selector.add("transferdate");
        selector.add("accepttransfer");
        selector.add("interesttype");
        selector.add("investvarieties");
        selector.add("amount");
        selector.add("apply");
        selector.add("expireredeposit");
        selector.add("valuedate");
        return selector;
    }

    /**
     * Left empty, so a plain instance adds no errors; the actual checks run from subclass
     * overrides.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

    }

    /**
     * Flags a bill whose redeemway is copies_redeem when it has an expiredate and expireredeposit
     * is PRINCIPALINTREDEPOSIT.
     */
    protected void validateRedeemWay(ExtendedDataEntity extendedData) {
        DynamicObject finSubscribe = extendedData.getDataEntity();
        String expireRedeposit = finSubscribe.getString("expireredeposit");
        String redeemWay = finSubscribe.getString("redeemway");
        // Any other redeem way, including a null one, returns early without an error.
        if (!RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            return;
        }
        Date expireDate = finSubscribe.getDate("expiredate");
        // Without an expiredate, the redeposit combination is accepted.
        if (EmptyUtil.isNoEmpty(expireDate) && ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue().equals(expireRedeposit)) {
            this.addErrorMessage(extendedData,
                    ResManager.loadKDString("当“赎回方式”为“份额赎回”时，“到期续存”不能为“自动本息续存”，请检查。",
                            "FinSubscribeSaveValidator_1", "tmc-cim-business"));
        }
    }

    /**
     * 若录入了“到期日”，则“理财到期日”应晚于“理财起始日”。
     *
     * @param extendData
     */
    protected void validateValueDate(ExtendedDataEntity extendData) {
        DynamicObject finSubscribe = extendData.getDataEntity();
        Date expireDate = finSubscribe.getDate("expiredate");
        Date valueDate = finSubscribe.getDate("valuedate");
        // Runs only when both dates are present; an expiry on the same day as valuedate fails
        // because compareTo returns 0.
        if (!EmptyUtil.isAnyoneEmpty(expireDate, valueDate)) {
            if (expireDate.compareTo(valueDate) <= 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("“理财到期日”应晚于“理财起始日”。",
                                "FinSubscribeSaveValidator_2", "tmc-cim-business"));
            }
        }

    }

    /**
     * 到期日应晚于起息日
     *
     * @param extendData 参数集合
     */
    protected void validateExpiredate(ExtendedDataEntity extendData) {
        DynamicObject depositApplyBill = extendData.getDataEntity();
        String applyType = depositApplyBill.getString("applytype");
        Date expireDate = depositApplyBill.getDate("expiredate");
        Date intDate = depositApplyBill.getDate("intdate");
        if (!EmptyUtil.isAnyoneEmpty(expireDate, intDate)) {
            // Equal dates fail as well. The message wording depends on applytype: agreement
            // applications get the agreement start/end text, and all others get the deposit
            // start/expiry text.
            if (expireDate.compareTo(intDate) <= 0) {
                if(DepositApplyTypeEnum.isAgree(applyType)){
                    this.addErrorMessage(extendData,
                            ResManager.loadKDString("“协议结束日期”应晚于“协议开始日期”。",
                                    "DepositApplySaveValidator_6", "tmc-cim-business"));
                }else{
                    this.addErrorMessage(extendData,
                            ResManager.loadKDString("“存款到期日”应晚于“存款起息日”。",
                                    "DepositApplySaveValidator_5", "tmc-cim-business"));
                }
            }
        }
    }

    /**
     * 存款品种的“投资类型”不为结构性存款时，“收益类型”不允许选择“区间收益”
     *
     * @param extendData 参数集合
     */
    protected void validateInterestType(ExtendedDataEntity extendData) {
        DynamicObject depositApplyBill = extendData.getDataEntity();
        DynamicObject investVarieties = depositApplyBill.getDynamicObject("investvarieties");
        String interestType = depositApplyBill.getString("interesttype");
        // Without a deposit variety there is no investtype to test, so the bill passes.
        if (EmptyUtil.isNoEmpty(investVarieties)) {
            String investtype = investVarieties.getString("investtype");
            // The error is raised only for a range interesttype combined with a non-structured
            // investtype; structured varieties may use any interest type.
            if (!InvestTypeEnum.isStructure(investtype) && InterestTypeEnum.isRange(interestType)) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("“存款品种”的“投资类型”不为结构性存款时，“收益类型”不允许选择“区间收益”。",
                                "DepositApplySaveValidator_4", "tmc-cim-business"));
            }
        }
    }

    /**
     * 受让开启时，转让日期应在到期日前、起息日后
     *
     * @param extendData
     */
    protected void validateTransferDate(ExtendedDataEntity extendData) {
        DynamicObject depositApplyBill = extendData.getDataEntity();
        // The dates are read up front but compared only when accepttransfer is true.
        boolean acceptTransfer = depositApplyBill.getBoolean("accepttransfer");
        Date expireDate = depositApplyBill.getDate("expiredate");
        Date intDate = depositApplyBill.getDate("intdate");
        if (acceptTransfer) {
            Date transferDate = depositApplyBill.getDate("transferdate");
            // Each bound is checked separately, so a bill missing expiredate still gets the
            // intdate check, and vice versa. transferdate must lie strictly between the two; for
            // example, a transfer on the expiry day fails this first test.
            if (!EmptyUtil.isAnyoneEmpty(transferDate, expireDate)) {
                if (transferDate.compareTo(expireDate) >= 0) {
                    this.addErrorMessage(extendData,
                            ResManager.loadKDString("“转让日期”应早于“到期日”。",
                                    "DepositApplySaveValidator_1", "tmc-cim-business"));
                }
            }
            if (!EmptyUtil.isAnyoneEmpty(transferDate, intDate)) {
                if (transferDate.compareTo(intDate) <= 0) {
                    this.addErrorMessage(extendData,
                            ResManager.loadKDString("“转让日期”应晚于“起息日”。",
                                    "DepositApplySaveValidator_8", "tmc-cim-business"));
                }
            }
        }

    }

    /**
     * 申购时，若赎回方式为金额赎回则起息日不应早于理财起始日
     *
     * @param extendData
     */
    protected void validateIntDate(ExtendedDataEntity extendData) {
        DynamicObject finSubscribe = extendData.getDataEntity();
        Date intDate = finSubscribe.getDate("intdate");
        Date valueDate = finSubscribe.getDate("valuedate");
        String redeemWay = finSubscribe.getString("redeemway");
        // Only the amount_redeem way is checked; any other redeemway returns without an error.
        if (!RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            return;
        }
        if (!EmptyUtil.isAnyoneEmpty(intDate, valueDate)) {
            // before() is strict, so an intdate equal to valuedate passes, unlike the other date
            // rules here.
            if (intDate.before(valueDate)) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("”起息日“应晚于或等于”理财起始日“。",
                                "FinSubscribeSaveValidator_3", "tmc-cim-business"));
            }
        }
    }

    /**
     * 存款处理时，到期日不能小于等于存款起息日
     *
     * @param extendData
     */
    protected void validateDealExpiredate(ExtendedDataEntity extendData) {
        // Same comparison as validateExpiredate, but it always uses the deposit-deal message
        // regardless of applytype.
        DynamicObject depositApplyBill = extendData.getDataEntity();
        Date expireDate = depositApplyBill.getDate("expiredate");
        Date intDate = depositApplyBill.getDate("intdate");
        if (!EmptyUtil.isAnyoneEmpty(expireDate, intDate)) {
            if (expireDate.compareTo(intDate) <= 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("“到期日期”应晚于“存款起息日”。",
                                "DepositDealSaveValidator_9", "tmc-cim-business"));
            }
        }
    }

    /**
     * 判断本次存款金额不能大于存款申请单的剩余可存款金额
     *
     * @param extendData
     */
    protected void validateAmount(ExtendedDataEntity extendData) {
        DynamicObject depositApplyBill = extendData.getDataEntity();
        DynamicObject apply = depositApplyBill.getDynamicObject("apply");
        // Runs only for a bill linked to an apply whose own applytype is the deposit type.
        if (EmptyUtil.isNoEmpty(apply)) {
            String applyType = apply.getString("applytype");
            if (DepositApplyTypeEnum.isDeposit(applyType)) {
                BigDecimal amount = depositApplyBill.getBigDecimal("amount");
                BigDecimal applyAmount = apply.getBigDecimal("lastamount");
                // Only a strictly greater amount fails: with a lastamount of 100, an amount of 100
                // passes and 100.01 is rejected.
                if (amount.compareTo(applyAmount) > 0) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("“本次存款金额”不能超过存款申请单的“剩余可存款金额”，请检查。",
                            "DepositDealSaveValidator_10", "tmc-cim-business"));
                }
            }
        }

    }
}

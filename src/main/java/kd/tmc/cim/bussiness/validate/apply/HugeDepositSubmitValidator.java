/*
 * Checks deposit bills on submit. A large-certificate variety must have an interest basis, and
 * turning on accepttransfer requires that variety. A cim_deposit_apply bill of the release type
 * with transfer on must also have its estimated release date strictly between the interest start
 * date and the expiry date. Each rule only records an error and carries on, so one bill can
 * collect several messages in one pass.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 大额存单提交校验器
 */
public class HugeDepositSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Extends the inherited field list so the fields read below are loaded with the entity.
        List<String> selector = super.getSelector();
        selector.add("accepttransfer");
        selector.add("intdate");
        selector.add("expiredate");
        selector.add("investvarieties");
        selector.add("basis");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject huge = extData.getDataEntity();
            // A missing investvarieties becomes an empty string instead of null, so the equals
            // calls below never receive null.
            String investType = Optional.ofNullable(huge.getDynamicObject("investvarieties"))
                .map(r -> r.getString("investtype")).orElse("");
            if (InvestTypeEnum.huge.getValue().equals(investType) && EmptyUtil.isEmpty(
                huge.getString("basis"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("存款品种为大额存单时，请录入“计息基准”。",
                    "HugeDepositSubmitValidator_2", "tmc-cim-business", new Object[0]));
            }
            if (huge.getBoolean("accepttransfer")) {
                // The redeem-date rule applies only to cim_deposit_apply bills whose applytype is
                // the RELEASE value; other entities with transfer on get only the variety check
                // below.
                String currentEntity = huge.getDynamicObjectType().getName();
                if ("cim_deposit_apply".equals(currentEntity) &&
                        DepositApplyTypeEnum.RELEASE.getValue().equals(huge.getString("applytype")) ) {
                    this.validateRedeemDateWhenAcctTransfer(extData);
                }
                if (!InvestTypeEnum.huge.getValue().equals(investType)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("受/转让开启时，存款品种只能选择大额存单类型。",
                            "HugeDepositSubmitValidator_1", "tmc-cim-business", new Object[0]));
                }
            }
        }
    }

    /**
     * 转让开启时，预计解活日期必须大于起息日且小于到期日
     *
     * @param extendData
     */
    private void validateRedeemDateWhenAcctTransfer(ExtendedDataEntity extendData) {
        DynamicObject apply = extendData.getDataEntity();
        // Repeats the caller's accepttransfer guard, so the method acts only when transfer is on.
        if (apply.getBoolean("accepttransfer")) {
            Date startDate = apply.getDate("intdate");
            Date redeemDate = apply.getDate("estimatedate");
            Date endDate = apply.getDate("expiredate");
            // If any of the three dates is missing, both comparisons are skipped and the bill
            // passes this rule.
            if (EmptyUtil.isAnyoneEmpty(startDate, redeemDate, endDate)) {
                return;
            }
            // compareTo also rejects equal dates: a release date on the interest start day fails
            // here, and one on the expiry day fails the next check.
            if (redeemDate.compareTo(startDate) <= 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("大额存单转让时，预计解活日期必须大于起息日。",
                        "DepositApplySubmitValidator_18", "tmc-cim-business"));
            }
            if (redeemDate.compareTo(endDate) >= 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("大额存单转让时，预计解活日期必须小于到期日。",
                        "DepositApplySubmitValidator_19", "tmc-cim-business"));
            }
        }
    }
}

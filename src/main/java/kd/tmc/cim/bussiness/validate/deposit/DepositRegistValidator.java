/*
 * Decides whether a deposit application may be registered as a deposit. Each rule is tested on its
 * own and adds its own message, so one application can collect several messages. It rejects
 * applications that are fully handled or charged back, and applications of neither deposit nor
 * agreement type. It rejects online-channel applications whose expiry date has passed. For
 * agreement applications, it also rejects any that already have a downstream agreement deposit
 * bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositRegistValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applystatus");
        selector.add("applytype");
        selector.add("lastamount");
        selector.add("expiredate");
        selector.add("tradechannel");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositApply = extendData.getDataEntity();
            String applyStatus = depositApply.getString("applystatus");
            //已全部办理的存款申请不允许存款登记：全部办理
            if (DepositApplyStatusEnum.HANDLED.getValue().equals(applyStatus)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已全部办理的存款申请不允许存款登记。", "DepositRegistValidator_1", "tmc-cim-business"));
            }
            //已退单的存款申请不允许存款登记
            if (DepositApplyStatusEnum.CHARGEBACK.getValue().equals(applyStatus)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已退单的存款申请不允许存款登记。", "DepositRegistValidator_5", "tmc-cim-business"));
            }

            //只有存款申请或协定存款协议允许进行存款登记。
            String applyType = depositApply.getString("applytype");
            // Both type tests must fail for the error, so either type is accepted.
            if (!DepositApplyTypeEnum.isDeposit(applyType) && !DepositApplyTypeEnum.isAgree(applyType)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("只有存款申请或协定存款协议允许进行存款登记。", "DepositRegistValidator_2", "tmc-cim-business"));
            }

            // 不允许存款登记 当前日期>到期日期
            Date expireDate = depositApply.getDate("expiredate");
            //不为空  当前日期>到期日期  不允许新增存款登记单：当前日期已超过到期日期，不允许存款登记 不允许能登记
            //仅线上交易渠道控制
            if (EmptyUtil.isNoEmpty(expireDate)
                    && DateUtils.truncateDate(new Date()).after(expireDate)
                    && TradeChannelEnum.isOnLine(depositApply.getString("tradechannel"))) {
                this.addErrorMessage(extendData, ResManager.loadKDString("当前日期已超过到期日期，不允许存款登记。", "DepositRegistValidator_4", "tmc-cim-business"));
            }

            //若已生成下游协定存款单，不允许登记
            if(DepositApplyTypeEnum.isAgree(applyType)){
                // This looks up bills of type cim_agreement_deposit linked downstream from this
                // application; any linked bill blocks registration.
                Long[] targetBillIds = TmcBotpHelper.getTargetBillIds("cim_deposit_apply", depositApply.getPkValue(),"cim_agreement_deposit");
                if(EmptyUtil.isNoEmpty(targetBillIds)){
                    this.addErrorMessage(extendData, ResManager.loadKDString("操作失败，已存在下游单据。", "DepositRegistValidator_6", "tmc-cim-business"));
                }
            }

        }

    }
}

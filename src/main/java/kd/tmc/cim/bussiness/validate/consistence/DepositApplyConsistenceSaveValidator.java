/*
 * Save checks for deposit application bills. For each entity it runs the inherited expiry and
 * interest-type checks, the transfer-date check only for deposit-type applications, and a rule
 * that accepting transfer requires the large-certificate variety. After the loop, a batch check
 * loads all referenced financial organizations in one query and rejects online trade channels when
 * the organization is a clearing house. Errors are only recorded, so every check runs on every
 * entity whatever earlier checks found.
 */
package kd.tmc.cim.bussiness.validate.consistence;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款申请单保存校验器
 */
public class DepositApplyConsistenceSaveValidator extends ConsistenceSaveValidator {
    @Override
    public List<String> getSelector() {
        // Adds the application's own fields to the base list, including finorginfo and
        // tradechannel, which the batch check reads.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("expiredate");
        selector.add("intdate");
        selector.add("accepttransfer");
        selector.add("transferdate");
        selector.add("transferertype");
        selector.add("transferer");
        selector.add("transferamount");
        selector.add("finaccountf7");
        selector.add("releasetype");
        selector.add("tradechannel");
        selector.add("profitamount");
        selector.add("releaseamount");
        selector.add("accountdate");
        selector.add("accepttransfer");
        selector.add("estimatedate");
        selector.add("interesttype");
        selector.add("referencerate");
        selector.add("finorginfo");
        selector.add("investvarieties");
        selector.add("deposit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositApplyBill = extendData.getDataEntity();
            String applyType = depositApplyBill.getString("applytype");
            this.validateExpiredate(extendData);//到期日应晚于起息日
            this.validateInterestType(extendData);//存款品种的“投资类型”不是结构性存款时，“收益类型”不允许选择“区间收益”
            if (DepositApplyTypeEnum.isDeposit(applyType)) {//存款申请
                this.validateTransferDate(extendData);//受让开启时，转让日期应在到期日前、起息日后
            }
            this.validateInvestVarieties(extendData);//受让打开，存款品种为大额存单
        }
        // Called once with the whole array after the per-entity loop, so the organization lookup
        // is a single query instead of one per bill.
        this.validateTradeChannel(dataEntity);
    }

    /**
     * 受让打开，存款品种类型为大额存单
     *
     * @param extendData
     */
    private void validateInvestVarieties(ExtendedDataEntity extendData) {
        DynamicObject depositApplyBill = extendData.getDataEntity();
        DynamicObject investVarieties = depositApplyBill.getDynamicObject("investvarieties");
        // With no variety there is nothing to compare, so the bill passes this rule even with
        // transfer on.
        if (EmptyUtil.isEmpty(investVarieties)) {
            return;
        }
        boolean acceptTransfer = depositApplyBill.getBoolean("accepttransfer");
        if (acceptTransfer) {
            // Compared directly with the huge value, so any other investtype is rejected while
            // transfer is on.
            String  investtype = investVarieties.getString("investtype");
            if (!InvestTypeEnum.huge.getValue().equals(investtype)) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("“受让”打开时，“存款品种”只能选择“大额存单”，请检查。",
                                "DepositApplySaveValidator_7", "tmc-cim-business"));
            }

        }
    }

    /**
     * 若存款机构为结算中心，交易渠道需要使用线下处理
     *
     * @param extendDataArr
     */
    private void validateTradeChannel(ExtendedDataEntity[] extendDataArr) {
        // Collects the primary keys of the referenced organizations and drops entities that have
        // none.
        Object[] finOrgIds = Arrays.stream(extendDataArr)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getDynamicObject("finorginfo"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue)
                .toArray();
        // Loads bd_finorginfo rows for those keys with only id and finorgtype.type; the returned
        // map is looked up by the same primary key below.
        Map<Object, DynamicObject> dataMap =
                BusinessDataServiceHelper.loadFromCache("bd_finorginfo",
                        "id, finorgtype.type", new QFilter[]{new QFilter("id", "in", finOrgIds)});
        for (ExtendedDataEntity extendData : extendDataArr) {
            DynamicObject depositApplyBill = extendData.getDataEntity();
            DynamicObject finOrgInfo = depositApplyBill.getDynamicObject("finorginfo");

            if (!EmptyUtil.isEmpty(finOrgInfo)) {
                DynamicObject finOrg = dataMap.get(finOrgInfo.getPkValue());
                // An organization that the lookup did not return is skipped without an error.
                if (!EmptyUtil.isEmpty(finOrg)) {
                    String type = finOrg.getString("finorgtype.type");
                    // Only the clearing-house type restricts the channel;
                    // TradeChannelEnum.isOnLine decides which channels are rejected.
                    if (StringUtils.equals(type, FinOrgTypeEnum.CLEARINGHOUSE.getValue())) {
                        String tradeChannel = depositApplyBill.getString("tradechannel");
                        if (TradeChannelEnum.isOnLine(tradeChannel)) {
                            this.addErrorMessage(extendData, ResManager.loadKDString("“存款机构”为结算中心时，“交易渠道”必须为线下处理。",
                                    "DepositApplySaveValidator_3", "tmc-cim-business"));
                        }
                    }
                }
            }
        }
    }
}

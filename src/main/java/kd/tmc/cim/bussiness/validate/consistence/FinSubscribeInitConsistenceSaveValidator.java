/*
 * Checks an opening financial subscription bill at save time. It loads the redeem way and three
 * dates, then applies two date-order rules to each record. The rule that the interest start must
 * not be after the last redeem date applies only to amount-based redemption. The rule that the
 * last redeem date must not be after expiry always applies. Both rules add messages rather than
 * throw, and both skip when either date is empty.
 */
package kd.tmc.cim.bussiness.validate.consistence;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>期初理财申购单 保存操作
 *
 */
public class FinSubscribeInitConsistenceSaveValidator extends ConsistenceSaveValidator{
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        //赎回方式
        selector.add("redeemway");

        //期初处理最后一次赎回时间
        selector.add("handlastredeemdate");

        selector.add("intdate");

        selector.add("expiredate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finSubscribe = dataEntity.getDataEntity();
            //赎回方式
            String redeemWay = finSubscribe.getString("redeemway");
            //按金额赎回时，【起息日期】不能晚于期初处理最后一次赎回日期。
            if(RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                this.validateHandLastRedeemdateAndIntDate(dataEntity);
            }
            //“期初处理最后一次赎回日期”应早于或等于“到期日期”。
            this.validateHandLastRedeemdateAndExpiredate(dataEntity);
        }
    }

    /**
     * 【期初处理最后一次赎回时间】    【起息日期】不能晚于期初处理最后一次赎回日期。
     *
     * @param dataEntity
     */
    private void validateHandLastRedeemdateAndIntDate(ExtendedDataEntity dataEntity) {
        DynamicObject finSubscribe = dataEntity.getDataEntity();
        Date handLastRedeemdate = finSubscribe.getDate("handlastredeemdate");
        Date intDate = finSubscribe.getDate("intdate");
        // after() is strict, so the same day passes; the rule fails only when interest starts
        // later than the last redeem date.
        if(!EmptyUtil.isAnyoneEmpty(handLastRedeemdate,intDate)
                && intDate.after(handLastRedeemdate)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“起息日”应早于或等于“最后一次赎回时间”。", "FinSubscribeSaveValidator_4", "tmc-cim-business"));
        }
    }

    /**
     * “期初处理最后一次赎回日期”应早于或等于“到期日期”。
     *
     * @param dataEntity
     */
    private void validateHandLastRedeemdateAndExpiredate(ExtendedDataEntity dataEntity) {
        DynamicObject finSubscribe = dataEntity.getDataEntity();
        Date handLastRedeemdate = finSubscribe.getDate("handlastredeemdate");
        Date expiredate = finSubscribe.getDate("expiredate");
        // before() is strict, so an expiry on the last redeem day passes.
        if(!EmptyUtil.isAnyoneEmpty(handLastRedeemdate,expiredate)
                && expiredate.before(handLastRedeemdate)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“到期日”应晚于或等于“最后一次赎回时间”。", "FinSubscribeSaveValidator_5", "tmc-cim-business"));
        }
    }

}

/*
 * Checks the date order of an opening deposit record at save time. For each record it runs three
 * date-order rules. Each rule adds an error message instead of throwing, so one record can collect
 * several messages. Each rule is skipped when either of its two dates is empty. The field list is
 * taken unchanged from the parent.
 */
package kd.tmc.cim.bussiness.validate.consistence;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>存款期初 保存校验
 *
 */
public class DepositDealInitConsistenceSaveValidator extends ConsistenceSaveValidator{

    /**
     * Adds no fields of its own; it returns the parent's list as is.
     */
    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // All three checks run for every record, and one failing check does not stop the others.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateHandEndPredate(dataEntity); //上次预提结束日(初始化)应晚于上次收益计算结束日(初始化)
            validateHandLastRedeemDateAndIntDate(dataEntity); //【期初处理最后一次解活日期】应该大于等于【起息日期】
            validateHandLastRedeemDateAndExpireDate(dataEntity);  //【期初到期日期】应该大于等于【期初处理最后一次解活日期】
        }
    }

    /**
     *
     *【期初到期日期】应该大于等于【期初处理最后一次解活日期】
     *
     * @param dataEntity
     */
    private void validateHandLastRedeemDateAndExpireDate(ExtendedDataEntity dataEntity) {
        DynamicObject depositDeal = dataEntity.getDataEntity();
        Date handLastRedeemDate = depositDeal.getDate("handlastredeemdate");
        Date expireDate = depositDeal.getDate("expiredate"); //期初到期日期
        // Because after() is strict, an expiry date on the same day as the last redeem date
        // passes; only a last redeem date later than expiry fails.
        if(!EmptyUtil.isAnyoneEmpty(handLastRedeemDate,expireDate)
                && handLastRedeemDate.after(expireDate)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“到期日”应晚于或等于“最后一次解活日期”。", "DepositDealSaveValidator_13", "tmc-cim-business"));
        }
    }


    /**
     * 【期初处理最后一次解活日期】应该大于等于【起息日期】
     *
     * @param dataEntity
     */
    private void validateHandLastRedeemDateAndIntDate(ExtendedDataEntity dataEntity) {
        DynamicObject depositDeal = dataEntity.getDataEntity();
        Date handLastRedeemDate = depositDeal.getDate("handlastredeemdate");
        Date intDate = depositDeal.getDate("intdate"); //期初起息日期
        // before() is strict, so a last redeem date on the interest start day passes; only an
        // earlier redeem date fails.
        if(!EmptyUtil.isAnyoneEmpty(handLastRedeemDate,intDate)
                && handLastRedeemDate.before(intDate)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“起息日”应早于或等于“最后一次解活日期”。", "DepositDealSaveValidator_12", "tmc-cim-business"));
        }
    }

    /**
     * 上次预提结束日(初始化)应晚于上次收益计算结束日(初始化)
     * @param dataEntity
     */
    private void validateHandEndPredate(ExtendedDataEntity dataEntity) {
        DynamicObject depositDeal = dataEntity.getDataEntity();
        //【上次预提结束日(初始化)】
        Date handEndPredate = depositDeal.getDate("handendpredate");
        //【上次收益计算结束日(初始化)】
        Date handLastRevenueDate = depositDeal.getDate("handlastrevenuedate");

        // Unlike the other two rules, equal dates fail here, because compareTo returns 0 and the
        // test is <= 0; the pre-accrual end date must be strictly later than the last revenue
        // date.
        if(!EmptyUtil.isAnyoneEmpty(handEndPredate,handLastRevenueDate)
                && handEndPredate.compareTo(handLastRevenueDate) <=0){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“上次预提结束日(初始化)”应晚于“上次收益计算结束日(初始化)”。", "DepositDealSaveValidator_11", "tmc-cim-business"));
        }
    }
}

/*
 * The product cards of the wealth-product supermarket. A product (cim_supermarket) names its bank
 * category and its card; the category's type code gives the card entity, which holds that bank's
 * purchase and redeem limits for the product.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.SupermarketCardEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class SuperMarketHelper {

    /** The redeem limits of each card: the lower bound, then the upper bound where there is one. */
    private static final Map<String, String> REDEEM_PROPS = Map.of(
            "cim_market_icbc", "icbc_mincopy",
            "cim_market_cmb", "cmb_redeemfloor,cmb_redeemceil",
            "cim_market_abc", "abc_redeemminamt,abc_redeemmaxamt");

    /** The purchase limits of each card: the lower bound, then the upper bound where there is one. */
    private static final Map<String, String> PURCHASE_PROPS = Map.of(
            "cim_market_icbc", "icbc_minamt",
            "cim_market_cmb", "cmb_buyfloor,cmb_buyceil",
            "cim_market_abc", "abc_buyminamt,abc_buymaxamt");

    public static String getCardPropByEntityWhenRedeem(String cardEntity) {
        return REDEEM_PROPS.get(cardEntity);
    }

    /**
     * One message for each purchase limit of the product's card that the amount breaks; none when
     * the bill has no product or the product no card. A limit left at zero is no limit.
     *
     * @param apply  the bill
     * @param prefix the prefix of the bill's product and amount fields
     */
    public static List<String> getValidateProductCardMsgs(DynamicObject apply, String prefix) {
        DynamicObject product = apply.getDynamicObject(prefix + "product");
        if (product == null) {
            return Collections.emptyList();
        }
        DynamicObject productBill = TmcDataServiceHelper.loadSingle(product.getPkValue(), "cim_supermarket", "bankcate,prdcardid");
        if (productBill == null) {
            return Collections.emptyList();
        }
        String cardEntity = SupermarketCardEnum.getCardEntity(Optional.ofNullable(productBill.getDynamicObject("bankcate"))
                .map(r -> r.getString("type_code")).orElse(""));
        if (cardEntity == null) {
            return Collections.emptyList();
        }
        String props = PURCHASE_PROPS.get(cardEntity);
        String[] limits = props.split(",");
        DynamicObject card = TmcDataServiceHelper.loadSingle(cardEntity, props,
                new QFilter("id", "=", productBill.getLong("prdcardid")).toArray());
        if (card == null) {
            return Collections.emptyList();
        }
        BigDecimal amount = apply.getBigDecimal(prefix + "amount");
        List<String> msgs = new ArrayList<>(2);
        BigDecimal floor = card.getBigDecimal(limits[0]);
        if (floor.signum() > 0 && amount.compareTo(floor) < 0) {
            msgs.add(ResManager.loadKDString("“理财金额”不能小于该理财产品的起购金额%s。", "SuperMarketHelper_1", "tmc-cim-common",
                    floor.toPlainString()));
        }
        BigDecimal ceil = limits.length > 1 ? card.getBigDecimal(limits[1]) : BigDecimal.ZERO;
        if (ceil.signum() > 0 && amount.compareTo(ceil) > 0) {
            msgs.add(ResManager.loadKDString("“理财金额”不能大于该理财产品的购买上限%s。", "SuperMarketHelper_2", "tmc-cim-common",
                    ceil.toPlainString()));
        }
        return msgs;
    }
}

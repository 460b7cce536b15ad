/*
 * Checks the redeem bill submit validator: required fields, amount and copies limits, date
 * ordering, and open redeem or revenue bills on the same subscription. It also checks redemption
 * limits on the per-bank product card. Redeem rows beyond ids 1 to 5 share the cim_redeem array
 * and act as earlier redeems. Revenue and product rows come through more.
 */
package kd.tmc.cim.bussiness.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.cim.bussiness.RunSupport;

class RedeemBillSubmitValidatorTest extends RunSupport {

    private static List<String> submit(String bills, String more) {
        return errors(run("{data: {cim_redeem: [" + bills + "]" + more + "},"
                + " operation: {entity: 'cim_redeem', key: 'submit', ids: [1, 2, 3, 4, 5]}}"));
    }

    /**
     * Subscription with 1000 surplus and 10 surplus copies, purchased on a fixed date. The %s slot
     * adds extra fields such as an end interest date, so the result must go through String.format.
     */
    private static String sub(int id) {
        return "finbillno: {id: " + id + ", surplusamount: 1000, surpluscopies: 10, purchasedate: '2026-01-01'%s}";
    }

    /**
     * Amount redemption of 500, within the 1000 surplus.
     */
    private static final String AMOUNT = "redeemway: 'amount_redeem', amount: 500, redeemdate: '2026-03-01', ";

    @Test
    void redeemSubmitChecksFieldsThenLastRedeemDateOpenRedeemAndOpenRevenue() {
        // M1 needs the amount, plus actual revenue and renewal amount because of isrevenue and
        // isrenewal. M2's subscription has a C redeem dated later. M3's has a B redeem. M4's has a
        // B revenue. M5's prior redeem shares its date and its revenue is C, so it passes.
        assertEquals(List.of("M1: 请填写\"赎回金额\"。",
                "M1: 请填写\"实际收益\"。",
                "M1: 请填写\"理财续期金额\"。",
                "M2: 赎回日期必须大于等于上一次的赎回日期[2026-04-01]。",
                "M3: 申购单下存在流程中的赎回单记录未处理，不能提交。",
                "M4: 申购单下存在流程中的收益记录，请先处理。"), submit(
                "{id: 1, billno: 'M1', redeemway: 'amount_redeem', redeemdate: '2026-03-01', isrevenue: true, isrenewal: true,"
                        + String.format(sub(30), "") + "},"
                        + "{id: 2, billno: 'M2', " + AMOUNT + String.format(sub(31), "") + "},"
                        + "{id: 3, billno: 'M3', " + AMOUNT + String.format(sub(32), "") + "},"
                        + "{id: 4, billno: 'M4', " + AMOUNT + "isrevenue: true, realrevenue: 5, " + String.format(sub(33), "") + "},"
                        + "{id: 5, billno: 'M5', " + AMOUNT + String.format(sub(34), "") + "},"
                        + "{id: 81, finbillno: 31, billstatus: 'C', redeemdate: '2026-04-01'},"
                        + "{id: 85, finbillno: 32, billstatus: 'B'}, {id: 86, finbillno: 34, billstatus: 'C', redeemdate: '2026-03-01'}",
                ", cim_revenue: [{id: 70, finbillno: 33, billstatus: 'B'}, {id: 71, finbillno: 34, billstatus: 'C'}]"));
    }

    @Test
    void copiesRedeemAndDateFloorsAreChecked() {
        String copies = "redeemway: 'copies_redeem', redeemdate: '2026-03-01', ";
        // M1, under copies redemption, lacks copies and unit value plus the renewal copies and
        // value. M2 asks 11 of 10 copies on its end interest date. M3 asks 1200 of 1000 on the
        // purchase date. M4, online, and M5, init, exceed similar limits yet are not reported.
        assertEquals(List.of("M1: 请填写\"赎回份数\"。",
                "M1: 请填写\"单位净值\"。",
                "M1: 请填写\"续期购买份数\"。",
                "M1: 请填写\"续期单位净值\"。",
                "M2: 赎回份数必须小于等于申购单的剩余份数。",
                "M2: 赎回单的赎回日期必须大于当前申购单的上次收益日2026-03-01。",
                "M3: 赎回金额必须小于等于申购单的剩余金额。",
                "M3: 赎回单的赎回日期必须大于当前申购单的申购日期2026-01-01。"), submit(
                "{id: 1, billno: 'M1', " + copies + "isrenewal: true, " + String.format(sub(30), "") + "},"
                        + "{id: 2, billno: 'M2', " + copies + "copies: 11, iopv: 1, " + String.format(sub(31), ", endinstdate: '2026-03-01'") + "},"
                        + "{id: 3, billno: 'M3', redeemway: 'amount_redeem', amount: 1200, redeemdate: '2026-01-01', " + String.format(sub(32), "") + "},"
                        + "{id: 4, billno: 'M4', " + copies + "copies: 11, tradechannel: 'online', " + String.format(sub(33), "") + "},"
                        + "{id: 5, billno: 'M5', redeemway: 'amount_redeem', amount: 1200, isinit: true, redeemdate: '2026-03-01', "
                        + String.format(sub(34), "") + "}", ""));
    }

    @Test
    void productCardRedeemLimitsAreChecked() {
        // Slots are the subscription id, then the product id; the 10000 surplus keeps the plain
        // amount check from firing.
        String product = "finbillno: {id: %d, surplusamount: 10000, purchasedate: '2026-01-01', product: {id: %d}}";
        // M1's 500 is under ICBC card 1's minimum of 600. M2's 5001 is over CMB ceiling 5000,
        // while M4's 5000 on the same card passes. M3's 99 is under ABC floor 100. M5's BOC
        // product has no market rows and passes.
        assertEquals(List.of("M1: “理财金额”必须大于等于该理财产品的“单笔赎回最低金额”。",
                "M2: “赎回金额”必须在该理财产品的“赎回下限”与“赎回上限”之间。",
                "M3: “赎回金额”必须在该理财产品的“赎回起点金额”与“赎回最高金额”之间。"), submit(
                "{id: 1, billno: 'M1', " + AMOUNT + String.format(product, 30, 90) + "},"
                        + "{id: 2, billno: 'M2', " + AMOUNT.replace("500", "5001") + String.format(product, 31, 91) + "},"
                        + "{id: 3, billno: 'M3', " + AMOUNT.replace("500", "99") + String.format(product, 32, 92) + "},"
                        + "{id: 4, billno: 'M4', " + AMOUNT.replace("500", "5000") + String.format(product, 34, 91) + "},"
                        + "{id: 5, billno: 'M5', " + AMOUNT + String.format(product, 33, 93) + "}",
                ", cim_supermarket: [{id: 90, bankcate: {type_code: 'ICBC'}, prdcardid: 1}, {id: 91, bankcate: {type_code: 'CMB'}, prdcardid: 2},"
                        + " {id: 92, bankcate: {type_code: 'ABC'}, prdcardid: 3}, {id: 93, bankcate: {type_code: 'BOC'}, prdcardid: 4}],"
                        + " cim_market_icbc: [{id: 1, icbc_mincopy: 600}],"
                        + " cim_market_cmb: [{id: 2, cmb_redeemfloor: 100, cmb_redeemceil: 5000}],"
                        + " cim_market_abc: [{id: 3, abc_redeemminamt: 100, abc_redeemmaxamt: 5000}]"));
    }
}

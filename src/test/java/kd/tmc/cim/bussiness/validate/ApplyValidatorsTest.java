/*
 * Checks submit validation of financing applications and huge-deposit applications. Each test runs
 * a submit over several in-line bills and compares the returned error list, where each entry is
 * prefixed with its bill number. Related rows the validators look up go into the same data block:
 * earlier redeem bills, supermarket products and per-bank product cards. The lists are compared
 * with assertEquals, so both the set of errors and their order are fixed by these tests.
 */
package kd.tmc.cim.bussiness.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.cim.bussiness.RunSupport;

class ApplyValidatorsTest extends RunSupport {

    /**
     * Submits ids 1 to 4 of cim_finapply even when fewer bills are given. The more argument adds
     * the other entities to the data block.
     */
    private static String finApply(String bills, String more) {
        return run("{data: {cim_finapply: [" + bills + "], " + more + "},"
                + " operation: {entity: 'cim_finapply', key: 'submit', ids: [1, 2, 3, 4]}}");
    }

    /**
     * Redeem template whose only slot is the subscription id. Every redeem asks 500 of a 1000
     * surplus, so only the date and open-bill checks can tell these bills apart.
     */
    private static final String REDEEM = "applytype: 'redeem', planrevenue: 3, inquiry: true, redemptionamount: 500,"
            + " redemptiondate: '2026-03-01', finsubscribe: {id: %d, surplusamount: 1000, purchasedate: '2026-01-01'}";

    @Test
    void finApplySubmitChecksRangesThenOpenRedeemBillsThenLastRedeemDate() {
        // P1's planrevenue 150 is outside the 0 to 100 range. R1's subscription 30 has redeem 80
        // with billstatus B. R2's subscription 31 has a C redeem dated after R2's redemption date.
        // R3's subscription 32 has a C redeem on the same date, which passes, so equal dates are
        // allowed.
        String out = finApply("{id: 1, billno: 'P1', applytype: 'purchase', planrevenue: 150, planamount: 100, inquiry: true, entry: [{}]},"
                + "{id: 2, billno: 'R1', " + String.format(REDEEM, 30) + "},"
                + "{id: 3, billno: 'R2', " + String.format(REDEEM, 31) + "},"
                + "{id: 4, billno: 'R3', " + String.format(REDEEM, 32) + "}",
                "cim_redeem: [{id: 80, finbillno: 30, billstatus: 'B'}, {id: 83, finbillno: 30, billstatus: 'A'}, {id: 81, finbillno: 31, billstatus: 'C', redeemdate: '2026-04-01'},"
                        + " {id: 82, finbillno: 32, billstatus: 'C', redeemdate: '2026-03-01'}]");
        assertEquals(List.of("P1: “预计收益率（%）”请录入[0，100]的数值。",
                "R1: 申购单下存在流程中的赎回单记录未处理，不能提交。",
                "R2: 赎回日期必须大于等于上一次的赎回日期[2026-04-01]。"), errors(out));
        // R3 clears every check, and its billstatus becomes B.
        assertEquals("B", row("cim_finapply", 4).getString("billstatus"));
    }

    @Test
    void purchaseChecksPlanAmountRequiredFieldsSchemeAndProductCard() {
        // P1 has a negative planamount and no product code or amount. P2 has inquiry but no entry,
        // and its 50 is below CMB card 91's floor of 100. P3's 5000 is above ABC card 93's maximum
        // of 1000. Each product's bankcate type_code matches the market entity that holds its
        // card.
        String out = finApply("{id: 1, billno: 'P1', applytype: 'purchase', planrevenue: 5, planamount: -1, productname: 'X',"
                + " investvarieties: {id: 1}, finorginfo: {id: 1}, valuedate: '2026-01-01', redeemway: 'copies_redeem', basis: '360',"
                + " bonusway: 'cash', risklevel: 'R1'},"
                + "{id: 2, billno: 'P2', applytype: 'purchase', planrevenue: 5, inquiry: true, product: {id: 90}, amount: 50},"
                + "{id: 3, billno: 'P3', applytype: 'purchase', planrevenue: 5, inquiry: true, entry: [{}], product: {id: 92}, amount: 5000}",
                "cim_supermarket: [{id: 90, bankcate: {type_code: 'CMB'}, prdcardid: 91}, {id: 92, bankcate: {type_code: 'ABC'}, prdcardid: 93}],"
                        + " cim_market_cmb: [{id: 91, cmb_buyfloor: 100, cmb_buyceil: 1000}],"
                        + " cim_market_abc: [{id: 93, abc_buyminamt: 100, abc_buymaxamt: 1000}]");
        assertEquals(List.of("P1: 预计收益金额应大于0。",
                "P1: 请按要求填写“理财产品代码”、“理财金额”。",
                "P2: 请填写理财方案信息。",
                "P2: “理财金额”不能小于该理财产品的起购金额100。",
                "P3: “理财金额”不能大于该理财产品的购买上限1000。"), errors(out));
    }

    @Test
    void redemptionChecksSubscriptionAmountCopiesAndDates() {
        // R1 has planrevenue -101 and no subscription. R2 has no amount, asks 11 of 10 surplus
        // copies, and redeems on the subscription's last income date. R3 asks 1200 of a 1000
        // surplus on the purchase date itself, so the strictly-later date rule fails.
        String out = finApply("{id: 1, billno: 'R1', applytype: 'redeem', planrevenue: -101, inquiry: true},"
                + "{id: 2, billno: 'R2', applytype: 'redeem', inquiry: true, redeemway: 'copies_redeem', redemptioncopies: 11,"
                + " redemptiondate: '2026-03-01', finsubscribe: {id: 30, surpluscopies: 10, endinstdate: '2026-03-01'}},"
                + "{id: 3, billno: 'R3', applytype: 'redeem', inquiry: true, redemptionamount: 1200, redemptiondate: '2026-01-01',"
                + " finsubscribe: {id: 31, surplusamount: 1000, purchasedate: '2026-01-01'}}", "cim_redeem: []");
        assertEquals(List.of("R1: “预计收益率（%）”请录入【0，100】的数值。",
                "R1: 请选择理财申购单。",
                "R2: 请填写赎回金额。",
                "R2: 赎回份数必须小于等于申购单的剩余份数。",
                "R2: 赎回日期必须大于当前申购单的上次收益日2026-03-01。",
                "R3: 赎回金额必须小于等于申购单的剩余金额。",
                "R3: 赎回日期必须大于当前申购单的申购日期2026-01-01。"), errors(out));
    }

    /**
     * Submits ids 1 to 4 of the given entity, with no data besides those bills.
     */
    private static String huge(String entity, String bills) {
        return run("{data: {" + entity + ": [" + bills + "]}, operation: {entity: '" + entity + "', key: 'submit', ids: [1, 2, 3, 4]}}");
    }

    /**
     * Transfer-enabled release template on a huge variety, with a 360 basis. The only slot is the
     * estimate date, which is checked against the interest date and the expiry date.
     */
    private static final String TRANSFER = "accepttransfer: true, applytype: 'release', investvarieties: {investtype: 'huge'},"
            + " basis: '360', intdate: '2026-01-01', expiredate: '2026-06-01', estimatedate: '%s'";

    @Test
    void hugeDepositSubmitChecksBasisVarietyAndReleaseTransferDates() {
        // H1 is huge but has no basis. H2's estimate date equals its interest date and H4's equals
        // its expiry date, so each strict bound fails on one side. H3 accepts transfer on a fixed
        // variety.
        String out = huge("cim_deposit_apply", "{id: 1, billno: 'H1', investvarieties: {investtype: 'huge'}},"
                + "{id: 2, billno: 'H2', " + String.format(TRANSFER, "2026-01-01") + "},"
                + "{id: 3, billno: 'H3', accepttransfer: true, applytype: 'deposit', investvarieties: {investtype: 'fixed'}},"
                + "{id: 4, billno: 'H4', " + String.format(TRANSFER, "2026-06-01") + "}");
        assertEquals(List.of("H1: 存款品种为大额存单时，请录入“计息基准”。",
                "H2: 大额存单转让时，预计解活日期必须大于起息日。",
                "H3: 受/转让开启时，存款品种只能选择大额存单类型。",
                "H4: 大额存单转让时，预计解活日期必须小于到期日。"), errors(out));
    }

    @Test
    void hugeDepositSubmitOfDepositBillSkipsReleaseTransferDates() {
        // On cim_deposit, the estimate-date rule is not applied: H1 reuses H2's failing date yet
        // passes. H2 fails only the variety rule, after replace turns huge into fixed.
        String out = huge("cim_deposit", "{id: 1, billno: 'H1', " + String.format(TRANSFER, "2026-01-01") + "},"
                + "{id: 2, billno: 'H2', " + String.format(TRANSFER, "2026-03-01").replace("huge", "fixed") + "}");
        assertEquals(List.of("H2: 受/转让开启时，存款品种只能选择大额存单类型。"), errors(out));
    }
}

/*
 * Checks save-time consistency rules of agreement, deposit-application, deposit,
 * financing-subscription and init bills. Each test saves a few bills and compares the
 * bill-prefixed error list. Passing bills sit beside failing ones to pin each rule's boundary,
 * usually an equal date.
 */
package kd.tmc.cim.bussiness.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.cim.bussiness.RunSupport;

class ConsistenceValidatorsTest extends RunSupport {

    /**
     * The more text is spliced right after the bill array inside data, so a non-empty value must
     * start with a comma.
     */
    private static List<String> save(String entity, String bills, String more) {
        return errors(run("{data: {" + entity + ": [" + bills + "]" + more + "},"
                + " operation: {entity: '" + entity + "', key: 'save', ids: [1, 2, 3, 4]}}"));
    }

    @Test
    void agreementEndMustFollowStart() {
        // A1's equal dates fail, A2's one-day gap passes, and A3 with no start date is not
        // reported.
        assertEquals(List.of("A1: “协议结束日期”应晚于“协议开始日期”。"), save("cim_agreement_deposit",
                "{id: 1, billno: 'A1', startdate: '2026-01-01', enddate: '2026-01-01'},"
                        + "{id: 2, billno: 'A2', startdate: '2026-01-01', enddate: '2026-01-02'}, {id: 3, billno: 'A3', enddate: '2025-01-01'}", ""));
    }

    @Test
    void depositApplySaveChecksDatesTypesVarietyAndSettlementChannel() {
        // P1 is an agree application with equal dates. P2 collects five errors: expiry before
        // interest date, range interest on a fixed variety, and a transfer date after expiry. It
        // also has transfer accepted on a non-huge variety. P3 is online at clearinghouse 100,
        // with range interest on a structure variety. P4 is a release at bank 101 with its
        // transfer date after expiry, and it is not reported.
        assertEquals(List.of("P1: “协议结束日期”应晚于“协议开始日期”。",
                "P2: “存款到期日”应晚于“存款起息日”。",
                "P2: “存款品种”的“投资类型”不为结构性存款时，“收益类型”不允许选择“区间收益”。",
                "P2: “转让日期”应早于“到期日”。",
                "P2: “转让日期”应晚于“起息日”。",
                "P2: “受让”打开时，“存款品种”只能选择“大额存单”，请检查。",
                "P3: “存款机构”为结算中心时，“交易渠道”必须为线下处理。"), save("cim_deposit_apply",
                "{id: 1, billno: 'P1', applytype: 'agree', intdate: '2026-02-01', expiredate: '2026-02-01'},"
                        + "{id: 2, billno: 'P2', applytype: 'deposit', intdate: '2026-02-01', expiredate: '2026-01-01', interesttype: 'range',"
                        + " investvarieties: {investtype: 'fixed'}, accepttransfer: true, transferdate: '2026-01-15'},"
                        + "{id: 3, billno: 'P3', finorginfo: {id: 100}, tradechannel: 'online', interesttype: 'range',"
                        + " investvarieties: {investtype: 'structure'}},"
                        + "{id: 4, billno: 'P4', applytype: 'release', intdate: '2026-02-01', expiredate: '2026-03-01', accepttransfer: true,"
                        + " transferdate: '2026-05-01', investvarieties: {investtype: 'huge'}, finorginfo: {id: 101}, tradechannel: 'online'}",
                ", bd_finorginfo: [{id: 100, finorgtype: {type: 'clearinghouse'}}, {id: 101, finorgtype: {type: 'bank'}}]"));
    }

    /**
     * D1 has equal interest and expiry dates, an amount of 100.01 against the application's 100
     * remaining, and a transfer date after expiry. D2, at exactly 100, passes.
     */
    private static final String DEAL = "{id: 1, billno: 'D1', intdate: '2026-02-01', expiredate: '2026-02-01', amount: 100.01,"
            + " apply: {applytype: 'deposit', lastamount: 100}, accepttransfer: true, transferdate: '2026-03-01'},"
            + "{id: 2, billno: 'D2', amount: 100, apply: {applytype: 'deposit', lastamount: 100}}";

    @Test
    void depositDealSaveChecksExpiryAmountAndTransferDate() {
        assertEquals(List.of("D1: “到期日期”应晚于“存款起息日”。",
                "D1: “本次存款金额”不能超过存款申请单的“剩余可存款金额”，请检查。",
                "D1: “转让日期”应早于“到期日”。"), save("cim_deposit", DEAL, ""));
    }

    @Test
    void depositInitSaveChecksExpiryButNotAmountAndAddsOpeningDateRules() {
        // The same bills on the init entity report only the expiry rule, so the remaining-amount
        // and transfer-date checks are not applied there.
        assertEquals(List.of("D1: “到期日期”应晚于“存款起息日”。"), save("cim_deposit_init", DEAL, ""));
        // I1 has equal accrual and revenue end dates, and a last redeem before its interest date.
        // I2's last redeem comes after expiry. I3 passes with the last redeem equal to its
        // interest date and before its expiry.
        assertEquals(List.of("I1: “上次预提结束日(初始化)”应晚于“上次收益计算结束日(初始化)”。",
                "I1: “起息日”应早于或等于“最后一次解活日期”。",
                "I2: “到期日”应晚于或等于“最后一次解活日期”。"), save("cim_deposit_init",
                "{id: 1, billno: 'I1', handendpredate: '2026-01-31', handlastrevenuedate: '2026-01-31', intdate: '2026-02-01',"
                        + " handlastredeemdate: '2026-01-15', expiredate: '2026-06-01'},"
                        + "{id: 2, billno: 'I2', intdate: '2026-01-01', handlastredeemdate: '2026-07-01', expiredate: '2026-06-01'},"
                        + "{id: 3, billno: 'I3', handendpredate: '2026-02-01', handlastrevenuedate: '2026-01-31', intdate: '2026-01-01',"
                        + " handlastredeemdate: '2026-01-01', expiredate: '2026-01-02'}", ""));
    }

    @Test
    void finSubscribeSaveChecksValueDateIntDateAndRedeemWay() {
        // S1 has equal value and expiry dates and an interest date before its value date. S2 pairs
        // copies redemption with principalint renewal. S3 pairs principalint with amount
        // redemption and passes.
        assertEquals(List.of("S1: “理财到期日”应晚于“理财起始日”。",
                "S1: ”起息日“应晚于或等于”理财起始日“。",
                "S2: 当“赎回方式”为“份额赎回”时，“到期续存”不能为“自动本息续存”，请检查。"), save("cim_finsubscribe",
                "{id: 1, billno: 'S1', valuedate: '2026-02-01', expiredate: '2026-02-01', redeemway: 'amount_redeem', intdate: '2026-01-31'},"
                        + "{id: 2, billno: 'S2', redeemway: 'copies_redeem', expiredate: '2026-06-01', expireredeposit: 'principalint',"
                        + " valuedate: '2026-02-01', intdate: '2026-01-01'},"
                        + "{id: 3, billno: 'S3', redeemway: 'amount_redeem', valuedate: '2026-02-01', intdate: '2026-02-01',"
                        + " expireredeposit: 'principalint'}", ""));
    }

    @Test
    void finSubscribeInitSaveChecksLastRedeemDateAgainstIntDateOnlyForAmountRedeem() {
        // F1, with amount redemption, fails both bounds around its last redeem date. F2 has the
        // same early interest date under copies redemption and is not reported. Its expiry equals
        // the last redeem date, which is allowed.
        assertEquals(List.of("F1: “起息日”应早于或等于“最后一次赎回时间”。",
                "F1: “到期日”应晚于或等于“最后一次赎回时间”。"), save("cim_finsubscribe_init",
                "{id: 1, billno: 'F1', redeemway: 'amount_redeem', handlastredeemdate: '2026-03-01', intdate: '2026-03-02',"
                        + " expiredate: '2026-02-28'},"
                        + "{id: 2, billno: 'F2', redeemway: 'copies_redeem', handlastredeemdate: '2026-03-01', intdate: '2026-03-02',"
                        + " expiredate: '2026-03-01'}", ""));
    }
}

/*
 * Checks deposit-side validators on submit, unaudit and deposit registration. Each test operates
 * on ids 1 to 6 and compares the bill-prefixed error list. Rows with other ids act as existing
 * records the validators compare against, and links supply downstream bills.
 */
package kd.tmc.cim.bussiness.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.cim.bussiness.RunSupport;

class DepositValidatorsTest extends RunSupport {

    /**
     * The variables text becomes the operation's variables map; ids 1 to 6 are always requested.
     */
    private static List<String> operate(String entity, String key, String data, String variables) {
        return errors(run("{data: {" + data + "}, operation: {entity: '" + entity + "', key: '" + key + "',"
                + " ids: [1, 2, 3, 4, 5, 6], variables: {" + variables + "}}}"));
    }

    @Test
    void agreeDepositSubmitAllowsOneAgreementPerAccountInBatchAndStore() {
        // G2 shares account 5 with G1 in the same batch. G3 shares account 6 with stored G8
        // (billstatus C). G4 shares G9's account but names G9 as srcdepositno. G5's match G10 has
        // billstatus A. G6 has no account. Only G2 and G3 are reported.
        assertEquals(List.of("G2: 已经存在相同协定账号的协定存款。", "G3: 已经存在相同协定账号的协定存款。"), operate("cim_agreement_deposit", "submit",
                "cim_agreement_deposit: [{id: 1, billno: 'G1', billstatus: 'A', bankacct: {id: 5}},"
                        + " {id: 2, billno: 'G2', billstatus: 'A', bankacct: {id: 5}},"
                        + " {id: 3, billno: 'G3', billstatus: 'A', bankacct: {id: 6}},"
                        + " {id: 4, billno: 'G4', billstatus: 'A', bankacct: {id: 7}, srcdepositno: 'G9'},"
                        + " {id: 5, billno: 'G5', billstatus: 'A', bankacct: {id: 8}}, {id: 6, billno: 'G6', billstatus: 'A'},"
                        + " {id: 8, billno: 'G8', billstatus: 'C', status: 'normal', bankacct: {id: 6}},"
                        + " {id: 9, billno: 'G9', billstatus: 'C', status: 'normal', bankacct: {id: 7}},"
                        + " {id: 10, billno: 'G10', billstatus: 'A', status: 'normal', bankacct: {id: 8}}]", ""));
    }

    /**
     * Applications 10 and 11 each allow 1000. D1's 600 plus stored D8's 500 makes 1100, over the
     * limit. D2's 400 plus D9's 600 is exactly 1000 and passes. D3 alone exceeds application 12's
     * 100 and is not reported here.
     */
    private static final String MULTI = "cim_deposit: [{id: 1, billno: 'D1', amount: 600, apply: {id: 10, applytype: 'deposit', amount: 1000}},"
            + " {id: 2, billno: 'D2', amount: 400, apply: {id: 11, applytype: 'deposit', amount: 1000}},"
            + " {id: 3, billno: 'D3', amount: 900, apply: {id: 12, applytype: 'deposit', amount: 100}},"
            + " {id: 8, billno: 'D8', amount: 500, apply: {id: 10}}, {id: 9, billno: 'D9', amount: 600, apply: {id: 11}}]";

    @Test
    void depositsUnderOneApplicationMustStayWithinItsAmount() {
        assertEquals(List.of("D1: 本次存款金额大于存款申请单的剩余可存款金额。"), operate("cim_deposit", "submit", MULTI, ""));
    }

    @Test
    void skipApplyMulValidateSkipsTheSum() {
        // Setting the skipapplymulvalidate variable removes D1's sum error.
        assertEquals(List.of(), operate("cim_deposit", "submit", MULTI, "skipapplymulvalidate: ''"));
    }

    @Test
    void onlyTheLatestOpenAccrualOfADepositMayBeUnaudited() {
        // Shared tail of an accrual for deposit 7; each use appends the source id.
        String preInt = "billstatus: 'C', writeoffstatus: 'no', operatetype: 'preint', sourcebillid: ";
        // All four accruals belong to deposit 7. Y1 is reported because Y2 is later, with
        // billstatus C and writeoffstatus no. Y7 is written off and Y8 has billstatus A; though
        // later still, neither counts, so Y2 passes.
        assertEquals(List.of("Y1: 不是最后一笔预提处理单，请按照时间顺序反审核。"), operate("cim_depositpreint", "unaudit",
                "cim_depositpreint: [{id: 1, billno: 'Y1', prestenddate: '2026-01-31', " + preInt + "7},"
                        + " {id: 2, billno: 'Y2', prestenddate: '2026-02-28', " + preInt + "7},"
                        + " {id: 7, billno: 'Y7', prestenddate: '2026-03-31', " + preInt.replace("'no'", "'yes'") + "7},"
                        + " {id: 8, billno: 'Y8', prestenddate: '2026-04-30', " + preInt.replace("'C'", "'A'") + "7}]", ""));
    }

    @Test
    void depositRegistChecksStatusTypeExpiryAndDownstreamAgreement() {
        // R1 is handled and R2 is charged back. R3 is a release-type application. R4 is online and
        // past expiry. R5 already links to an agreement deposit. R6 is offline and past expiry,
        // with a linked cim_deposit, and is not reported.
        assertEquals(List.of("R1: 已全部办理的存款申请不允许存款登记。",
                "R2: 已退单的存款申请不允许存款登记。",
                "R3: 只有存款申请或协定存款协议允许进行存款登记。",
                "R4: 当前日期已超过到期日期，不允许存款登记。",
                "R5: 操作失败，已存在下游单据。"), errors(run("{data: {cim_deposit_apply: ["
                + "{id: 1, billno: 'R1', applystatus: 'handled', applytype: 'deposit'},"
                + " {id: 2, billno: 'R2', applystatus: 'chargeback', applytype: 'agree'},"
                + " {id: 3, billno: 'R3', applytype: 'release'},"
                + " {id: 4, billno: 'R4', applytype: 'deposit', tradechannel: 'online', expiredate: '2020-01-01'},"
                + " {id: 5, billno: 'R5', applytype: 'agree'},"
                + " {id: 6, billno: 'R6', applytype: 'deposit', tradechannel: 'offline', expiredate: '2020-01-01'}]},"
                + " links: [{source: 'cim_deposit_apply', sourceId: 5, target: 'cim_agreement_deposit', targetId: 50},"
                + "  {source: 'cim_deposit_apply', sourceId: 6, target: 'cim_deposit', targetId: 60}],"
                + " operation: {entity: 'cim_deposit_apply', key: 'depositregist', ids: [1, 2, 3, 4, 5, 6]}}")));
    }
}

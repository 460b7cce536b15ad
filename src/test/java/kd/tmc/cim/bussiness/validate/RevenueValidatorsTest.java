/*
 * Tests the submit and unaudit validation of cim_dptrevenue bills by running each operation on
 * bills 1 to 7 and comparing the messages that come back with the expected list. Each case builds
 * its input as JSON text: the bill rows, four fixed links and the operation with its variables.
 * Rows that are not operated on, such as ids 8 and 9, supply the deposits, sibling revenue bills
 * and downstream bills that the validators look up.
 */
package kd.tmc.cim.bussiness.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.cim.bussiness.RunSupport;

class RevenueValidatorsTest extends RunSupport {

    /**
     * Bills 1, 2 and 3 are the link sources, so only bills with those ids have downstream bills.
     * Id 7 is in the id list in every case, but the submit data has no row 7, so no bill is loaded
     * for it. The variables text is placed inside the variables object as it stands, so an empty
     * string means no variables.
     */
    private static List<String> operate(String key, String data, String variables) {
        return errors(run("{data: {" + data + "}, links: [{source: 'cim_dptrevenue', sourceId: 1, target: 'ifm_bizdealbill_deposit',"
                + " targetId: 90}, {source: 'cim_dptrevenue', sourceId: 1, target: 'ifm_bizdealbill_deposit', targetId: 91},"
                + " {source: 'cim_dptrevenue', sourceId: 2, target: 'cim_xpay', targetId: 92},"
                + " {source: 'cim_dptrevenue', sourceId: 3, target: 'cim_xpay', targetId: 92}],"
                + " operation: {entity: 'cim_dptrevenue', key: '" + key + "', ids: [1, 2, 3, 4, 5, 6, 7], variables: {" + variables + "}}}"));
    }

    /**
     * Deposit 11 has its last revenue date set to 2026-03-01 so that it differs from the
     * 2026-02-01 held on V1 and V2. Deposits 12 and 13 and notice deposit 15 only need to exist.
     */
    private static final String DEPOSITS = "cim_deposit: [{id: 11, lastrevenuedate: '2026-03-01'}, {id: 12}, {id: 13}],"
            + " cim_noticedeposit: [{id: 15}],";

    @Test
    void revenueSubmitChecksRevenueDateOpenRevenueAccrualReleaseAndRanges() {
        // V2 fails on its open sibling V9, with status B on deposit 11, even though its date also
        // differs. V5 and V8 share loanbillno N5, and their ranges overlap on 2026-01-31. V6
        // points at deposit 99, which has no row, and no message is expected for it.
        assertEquals(List.of("V1: 存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。",
                "V2: 该存款单存在暂存或已提交的收益单，请先删除或审核。",
                "V3: 存款单存在在途的预提单【Y1】，请先审核或删除。",
                "V4: 该定期存款单（或通知存款单）存在状态非“已审核”的解活单“L1”，请先处理对应解活单。",
                "V5: 存在交叉区间的存款收益处理单：“V8”"), operate("submit", DEPOSITS
                + " cim_dptrevenue: [{id: 1, billno: 'V1', sourcebillid: 11, lastrevenuedate: '2026-02-01', revenuesort: 'revenue'},"
                + " {id: 2, billno: 'V2', sourcebillid: 11, lastrevenuedate: '2026-02-01', isinit: true, revenuesort: 'redeem_revenue'},"
                + " {id: 3, billno: 'V3', sourcebillid: 12, revenuesort: 'revenue'},"
                + " {id: 4, billno: 'V4', sourcebillid: 13, revenuesort: 'revenue'},"
                + " {id: 5, billno: 'V5', sourcebillid: 15, revenuesort: 'revenue', loanbillno: 'N5', prestartdate: '2026-01-01',"
                + "  prestenddate: '2026-01-31'},"
                + " {id: 6, billno: 'V6', sourcebillid: 99, revenuesort: 'revenue'},"
                + " {id: 8, billno: 'V8', sourcebillid: 15, revenuesort: 'revenue', billstatus: 'C', loanbillno: 'N5',"
                + "  prestartdate: '2026-01-31', prestenddate: '2026-02-28'},"
                + " {id: 9, billno: 'V9', sourcebillid: 11, billstatus: 'B'}],"
                + " cim_depositpreint: [{id: 30, billno: 'Y1', sourcebillid: 12, billstatus: 'B', operatetype: 'preint', writeoffstatus: 'no'}],"
                + " cim_release: [{id: 40, billno: 'L1', finbillno: 13, billstatus: 'B'}]", ""));
    }

    @Test
    void redepositRevenueSubmitIsHeldByOpenRevenueAndAdjacentRangesPass() {
        // Row 8's range ends on 2026-01-31 and V2's starts on 2026-02-01, so touching ranges pass.
        // V1 is held by row 9 on the same deposit, with status A.
        assertEquals(List.of("V1: 源存款单存在暂存或已提交的收益单，请先删除或审核。"), operate("submit", DEPOSITS
                + " cim_dptrevenue: [{id: 1, billno: 'V1', sourcebillid: 12, revenuesort: 'redeposit_revenue'},"
                + " {id: 2, billno: 'V2', sourcebillid: 13, revenuesort: 'revenue', loanbillno: 'D3', prestartdate: '2026-02-01',"
                + "  prestenddate: '2026-02-28'},"
                + " {id: 8, sourcebillid: 13, revenuesort: 'revenue', loanbillno: 'D3', prestartdate: '2026-01-01', prestenddate: '2026-01-31'},"
                + " {id: 9, sourcebillid: 12, billstatus: 'A'}]", ""));
    }

    /**
     * U1 links to receipt 90 with bizstatus D and receipt 91 with bizstatus B. U6 and U8 share
     * deposit 16, and U8 was created later, so U6 is not the last bill. U7 is alone on deposit 17
     * and passes.
     */
    private static final String UNAUDIT = "bd_finorginfo: [{id: 100, finorgtype: {type: 'clearinghouse'}}],"
            + " ifm_bizdealbill_deposit: [{id: 90, bizstatus: 'D', createtime: '2026-01-01'}, {id: 91, bizstatus: 'B', createtime: '2026-02-01'}],"
            + " cim_xpay: [{id: 92, billno: 'X1'}],"
            + " cim_dptrevenue: [{id: 1, billno: 'U1', sourcebillid: 11, revenuesort: 'revenue'},"
            + " {id: 2, billno: 'U2', sourcebillid: 12, revenuesort: 'revenue'},"
            + " {id: 3, billno: 'U3', sourcebillid: 13, revenuesort: 'redeem_revenue', finorginfo: {id: 100}},"
            + " {id: 4, billno: 'U4', sourcebillid: 14, revenuesort: 'redeposit_revenue'},"
            + " {id: 5, billno: 'U5', sourcebillid: 15, revenuesort: 'revenue', isinit: true},"
            + " {id: 6, billno: 'U6', sourcebillid: 16, revenuesort: 'revenue', billstatus: 'C', createtime: '2026-01-01'},"
            + " {id: 8, billno: 'U8', sourcebillid: 16, loanbillno: 'D16', billstatus: 'C', createtime: '2026-02-01'},"
            + " {id: 7, billno: 'U7', sourcebillid: 17, revenuesort: 'revenue', billstatus: 'C', createtime: '2026-01-01'}]";

    @Test
    void revenueUnauditChecksDownstreamSortInitAndLastRevenue() {
        assertEquals(List.of("U1: 下游内部存款受理单的业务状态为待受理或已受理，不能反审核。",
                "U2: 存在下游单据X1，请先删除下游单据。",
                "U3: 解活收益类型的收益单据此处不允许反审核。",
                "U4: 续存收益类型的收益单据此处不允许反审核。",
                "U5: 初始化生成的收益单，只能在存款初始化单操作反审核。",
                "U6: 该收益单不是最后一张收益单，请根据生成的顺序倒序反审核。"), operate("unaudit", UNAUDIT, ""));
    }

    @Test
    void revenueUnauditOptionsSkipSortInitAndNameTheDepositInBatches() {
        // With fromReleaseAudit, only the two downstream messages remain. The sort, initialisation
        // and last-bill checks on U3 to U6 do not appear.
        assertEquals(List.of("U1: 下游内部存款受理单的业务状态为待受理或已受理，不能反审核。", "U2: 存在下游单据X1，请先删除下游单据。"),
                operate("unaudit", UNAUDIT, "fromReleaseAudit: 'true'"));
        // With these three variables, U3 and U5 pass. The last-bill message for U6 names D16,
        // which appears only as the loanbillno of U8, the later bill on the same deposit.
        assertEquals(List.of("U1: 下游内部存款受理单的业务状态为待受理或已受理，不能反审核。",
                "U2: 存在下游单据X1，请先删除下游单据。",
                "U4: 续存收益类型的收益单据此处不允许反审核。",
                "U6: 存款单D16的收益单不是最后一张收益单，请根据生成的顺序倒序反审核。"),
                operate("unaudit", UNAUDIT, "ignorerevenue: '1', pass_isinit_validate: '1', fromBatch: '1'"));
    }
}

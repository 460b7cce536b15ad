/*
 * Drives the deposit release services through RunSupport.run with in-memory bill data, then checks
 * the rows left behind and the operation log that run returns. A modifystatus on bank feedback
 * copies the bank status onto the bill the feedback names. Only status TS on an online release
 * also writes back to that release's deposit. An offline channel or an unknown status throws
 * before anything is saved. Release audit is checked for revenue correction, application handling
 * and deposit closing, and for clearinghouse organisations, a push plus a consistency
 * registration.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.bussiness.RunSupport;

class DepositReleaseServicesTest extends RunSupport {

    /**
     * Format slots are, in order, the feedback's target entity, the bank status and the release's
     * trade channel. The feedback, the release and the second deposit all use id 40, so the
     * feedback's name decides which id-40 row gets the status. The release's finbillno is deposit
     * 1, whose whole 1000 surplus equals the release amount, so a write-back empties it.
     */
    private static final String FEEDBACK = "{data: {cim_bankfeedback: [{id: 40, name: '%s', bebankstatus: '%s'}],"
            + " cim_release: [{id: 40, billno: 'L40', tradechannel: '%s', amount: 1000, redeemdate: '2026-05-01', finbillno: {id: 1}}],"
            + " cim_deposit: [{id: 1, billno: 'D1', amount: 1000, redeemamount: 0, surplusamount: 1000, bizstatus: 'subscribe_done'},"
            + "  {id: 40, billno: 'D40', tradechannel: 'online'}]},"
            + " operation: {entity: 'cim_bankfeedback', key: 'modifystatus', ids: [40]}}";

    @Test
    void succeededReleaseIsWrittenBackToItsDeposit() {
        // TS on an online release: the release keeps the status, and deposit 1 goes from 1000
        // surplus to 0 with 1000 redeemed. Its clear date and last redeem date both come from the
        // release's redeem date.
        run(String.format(FEEDBACK, "cim_release", "TS", "online"));
        assertEquals("TS", row("cim_release", 40).getString("bebankstatus"));
        DynamicObject deposit = row("cim_deposit", 1);
        assertEquals("subscribe_end", deposit.getString("bizstatus"));
        assertEquals(1000, deposit.getBigDecimal("redeemamount").intValue());
        assertEquals(0, deposit.getBigDecimal("surplusamount").signum());
        assertEquals("2026-05-01", String.format("%tF", deposit.getDate("cleardate")));
        assertEquals("2026-05-01", String.format("%tF", deposit.getDate("lastredeemdate")));
    }

    @Test
    void bankStatusOfAnotherBillOrStatusIsOnlySaved() {
        // When the feedback targets cim_deposit, the status lands on deposit 40 and deposit 1
        // stays untouched.
        run(String.format(FEEDBACK, "cim_deposit", "TS", "online"));
        assertEquals("TS", row("cim_deposit", 40).getString("bebankstatus"));
        assertEquals("subscribe_done", row("cim_deposit", 1).getString("bizstatus"));
        // Status TF on an online release is saved on the release, but deposit 1 keeps
        // subscribe_done.
        run(String.format(FEEDBACK, "cim_release", "TF", "online"));
        assertEquals("TF", row("cim_release", 40).getString("bebankstatus"));
        assertEquals("subscribe_done", row("cim_deposit", 1).getString("bizstatus"));
    }

    @Test
    void refusedStatusAbortsBeforeAnythingIsSaved() {
        // The offline channel is rejected with a KDBizException that names the bill number. The
        // null bebankstatus afterwards shows the check runs before the save.
        KDBizException offline = assertThrows(KDBizException.class, () -> run(String.format(FEEDBACK, "cim_release", "TS", "offline")));
        assertEquals("单据L40的交易渠道不是线上交易，不能更新银行状态。 ", offline.getMessage());
        assertNull(row("cim_release", 40).get("bebankstatus"));
        // Unknown status XX is rejected as well, and deposit 1 keeps its business status.
        KDBizException unknown = assertThrows(KDBizException.class, () -> run(String.format(FEEDBACK, "cim_release", "XX", "online")));
        assertEquals("银行状态XX无效。 ", unknown.getMessage());
        assertEquals("subscribe_done", row("cim_deposit", 1).getString("bizstatus"));
    }

    @Test
    void releaseAuditCorrectsRevenueHandlesApplicationAndEndsOfflineDeposit() {
        // Release 40 is offline at bank organisation 101 and has application 20. Release 41 is
        // online and has no application. Deposit 1 has 600 left, exactly release 40's amount, so
        // it should end. Deposit 2 is only touched by release 41.
        String out = run("{data: {bd_finorginfo: [{id: 101, finorgtype: {type: 'bank'}}],"
                + " cim_deposit_apply: [{id: 20, applytype: 'release', applystatus: 'handing'}],"
                + " cim_deposit: [{id: 1, billno: 'D1', amount: 1000, redeemamount: 400, surplusamount: 600, bizstatus: 'subscribe_part'},"
                + "  {id: 2, billno: 'D2', amount: 1000, redeemamount: 0, surplusamount: 1000, bizstatus: 'subscribe_done'}],"
                + " cim_release: [{id: 40, billno: 'L40', billstatus: 'B', finbillno: {id: 1}, amount: 600, redeemdate: '2026-05-01',"
                + "   isrevenue: true, realrevenue: 12.5, apply: {id: 20}, tradechannel: 'offline', finorginfo: {id: 101}},"
                + "  {id: 41, billno: 'L41', billstatus: 'B', finbillno: {id: 2}, amount: 100, redeemdate: '2026-05-02',"
                + "   isrevenue: true, realrevenue: 3, tradechannel: 'online'}],"
                + " cim_dptrevenue: [{id: 60, billno: 'R60', srcreleaseid: 40, actpreinstamt: 10, realrate: 1,"
                + "   entrys: [{instprincipalamt: 1000, instdays: 90, ratetrandays: 360}]},"
                + "  {id: 61, billno: 'R61', srcreleaseid: 41, actpreinstamt: 3, realrate: 1}]},"
                + " operation: {entity: 'cim_release', key: 'audit', ids: [40, 41]}}");
        DynamicObject revenue = row("cim_dptrevenue", 60);
        // Revenue 60 is linked to release 40 through srcreleaseid, and its actpreinstamt is
        // replaced by that release's realrevenue 12.5.
        assertEquals(0, revenue.getBigDecimal("actpreinstamt").compareTo(new java.math.BigDecimal("12.5")));
        // 12.5 * 100 / (1000 * 90 / 360)
        assertEquals("5.0000", revenue.getBigDecimal("realrate").toPlainString());
        // Revenue 61 has no entries, and its actpreinstamt already equals release 41's realrevenue
        // 3; it keeps realrate 1.
        assertEquals(1, row("cim_dptrevenue", 61).getBigDecimal("realrate").intValue());
        assertEquals("handled", row("cim_deposit_apply", 20).getString("applystatus"));
        // Deposit 1 had 400 redeemed; adding release 40's 600 makes 1000, so it reaches
        // subscribe_end and takes the release's redeem date as its clear date.
        DynamicObject deposit = row("cim_deposit", 1);
        assertEquals("subscribe_end", deposit.getString("bizstatus"));
        assertEquals(1000, deposit.getBigDecimal("redeemamount").intValue());
        assertEquals("2026-05-01", String.format("%tF", deposit.getDate("cleardate")));
        assertEquals("subscribe_done", row("cim_deposit", 2).getString("bizstatus"));
        // Only the first log line is compared: one audit operation covering both ids.
        assertEquals(List.of("operation audit cim_release [40, 41]"), List.of(out.split("\n")).subList(0, 1));
    }

    @Test
    void settlementCentreReleasesArePushedAndOfflineOnesWriteBackToTheIfmDeposit() {
        // Organisation 100 is a clearinghouse, and the cim_relate_app setting is on. Release 40 is
        // offline and writes its 300 back to ifm_deposit 1; 1000 minus 300 leaves 700, a partial
        // status. Release 41 is online and marked isinit.
        String out = run("{data: {bd_finorginfo: [{id: 100, finorgtype: {type: 'clearinghouse'}}],"
                + " ifm_deposit: [{id: 1, billno: 'F1', amount: 1000, redeemamount: 0}],"
                + " cim_noticerelease: [{id: 40, billno: 'L40', finbillno: {id: 1}, amount: 300, redeemdate: '2026-05-01',"
                + "   tradechannel: 'offline', finorginfo: {id: 100}, investvarieties: {investtype: 'notice'}},"
                + "  {id: 41, billno: 'L41', finbillno: {id: 3}, amount: 300, tradechannel: 'online', finorginfo: {id: 100}, isinit: true}]},"
                + " settings: {cim_relate_app: 'true'},"
                + " operation: {entity: 'cim_noticerelease', key: 'audit', ids: [40, 41]}}");
        assertEquals("subscribe_part", row("ifm_deposit", 1).getString("bizstatus"));
        assertEquals(700, row("ifm_deposit", 1).getBigDecimal("surplusamount").intValue());
        // The first three log lines are the audit, a pushtranshandlebill to ifm_notice_release for
        // id 40 only, and a consistency registration of that push with PushCasBillDtxCallback.
        assertEquals(List.of("operation audit cim_noticerelease [40, 41]", "operation pushtranshandlebill ifm_notice_release [40]",
                "consistency register RELEASE_ASYNCPUSHREC cim_noticerelease [40] callback "
                        + "kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback"), List.of(out.split("\n")).subList(0, 3));
    }
}

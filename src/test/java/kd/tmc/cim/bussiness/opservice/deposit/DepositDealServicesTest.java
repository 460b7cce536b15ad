/*
 * Drives the deposit operations (save, submit, audit, unaudit) end to end: each test writes stored
 * rows, links, settings and one operation as lenient JSON, runs it through RunSupport.run, then
 * reads rows back from HostStore and matches the printed operation and consistency lines. The
 * tests share only the data strings FIN_ORGS and RENEWAL, and the output lines are compared in the
 * order they are printed.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;
import kd.bos.host.HostStore.Link;
import kd.tmc.cim.bussiness.RunSupport;

class DepositDealServicesTest extends RunSupport {

    /**
     * Two financial institutions: 100 is a settlement centre whose org is 9, 101 is a bank; bills
     * pick one through finorginfo, and the tests expect scorg to follow that choice.
     */
    private static final String FIN_ORGS = "bd_finorginfo: [{id: 100, finorgtype: {type: 'clearinghouse'}, org: {id: 9}},"
            + " {id: 101, finorgtype: {type: 'bank'}}],";

    @Test
    void saveCleansHandAddedBillAndRelinksItsApplication() {
        // A hand-added offline fixed deposit: the stored link names application 11 but the bill's
        // apply field names 10; save is expected to follow the field, resetting 11 to unhandle,
        // marking 10 handing and relinking from 10.
        run("{data: {" + FIN_ORGS
                + " cim_deposit_apply: [{id: 10, applystatus: 'unhandle'}, {id: 11, applystatus: 'handing'}],"
                + " cim_deposit: [{id: 1, billno: 'D1', tradechannel: 'offline', deadline: '2026-01-10', accepttransfer: true,"
                + "  demandrate: 0.35, investvarieties: {investtype: 'fixed'}, prenoticeday: 7, amount: 1000,"
                + "  redeemamount: 5, finorginfo: {id: 100}, apply: {id: 10}, entrys: [{instdays: 30}]}]},"
                + " links: [{source: 'cim_deposit_apply', sourceId: 11, target: 'cim_deposit', targetId: 1}],"
                + " operation: {entity: 'cim_deposit', key: 'save', ids: [1]}}");
        DynamicObject deposit = row("cim_deposit", 1);
        assertNull(deposit.get("deadline"));
        assertNull(deposit.get("prenoticeday"));
        assertEquals(0, deposit.getBigDecimal("demandrate").signum());
        // Settlement centre 100 gives scorg its org 9; surplusamount copies amount 1000 and the
        // stored redeemamount of 5 goes back to zero.
        assertEquals(9L, deposit.getLong("scorg.id"));
        assertEquals(1000, deposit.getBigDecimal("surplusamount").intValue());
        assertEquals(0, deposit.getBigDecimal("redeemamount").signum());
        assertTrue(deposit.getDynamicObjectCollection("entrys").isEmpty());
        assertEquals("unhandle", row("cim_deposit_apply", 11).getString("applystatus"));
        assertEquals("handing", row("cim_deposit_apply", 10).getString("applystatus"));
        assertEquals(List.of(new Link("cim_deposit_apply", 10, "cim_deposit", 1)), HostStore.links());
    }

    @Test
    void submitOfPushedNoticeDepositKeepsLinksAndPartHandledApplication() {
        // An online notice deposit that already came from application 10 by link; submit is
        // expected to keep its deadline, its link and the application status, and to clear term
        // and expiredate.
        run("{data: {" + FIN_ORGS
                + " cim_deposit_apply: [{id: 10, applystatus: 'parthandled'}],"
                + " cim_noticedeposit: [{id: 2, billno: 'N2', tradechannel: 'online', deadline: '2026-01-10', term: '3m',"
                + "  expiredate: '2026-04-01', investvarieties: {investtype: 'notice'}, intdate: '2026-01-01', prenoticeday: 7,"
                + "  finorginfo: {id: 101}, scorg: {id: 9}, apply: {id: 10}, sourcebillid: 10}]},"
                + " links: [{source: 'cim_deposit_apply', sourceId: 10, target: 'cim_noticedeposit', targetId: 2}],"
                + " operation: {entity: 'cim_noticedeposit', key: 'submit', ids: [2]}}");
        DynamicObject deposit = row("cim_noticedeposit", 2);
        assertEquals("B", deposit.getString("billstatus"));
        assertEquals("2026-01-10", String.format("%tF", deposit.getDate("deadline")));
        assertNull(deposit.get("term"));
        assertNull(deposit.get("expiredate"));
        // canredepositdate is intdate plus prenoticeday: 2026-01-01 plus 7 days gives 2026-01-08.
        assertEquals("2026-01-08", String.format("%tF", deposit.getDate("canredepositdate")));
        // Bank 101 is no settlement centre, so the stored scorg 9 is cleared.
        assertNull(deposit.get("scorg"));
        assertEquals("parthandled", row("cim_deposit_apply", 10).getString("applystatus"));
        assertEquals(1, HostStore.links().size());
    }

    /**
     * Audit data shared by two tests: D1 renews the audited, pledged D0 of 500; D2 (offline, 300)
     * and D3 (online, 700) draw on application 10 of 1000; D4 is a renewal made on release. The %s
     * slot takes the operation variables.
     */
    private static final String RENEWAL = "{data: {" + FIN_ORGS
            + " cim_deposit_apply: [{id: 10, applytype: 'deposit', amount: 1000, lastamount: 1000, applystatus: 'handing'}],"
            + " cim_deposit: [{id: 1, billno: 'D0', billstatus: 'C', bizstatus: 'pledge_ing', amount: 500},"
            + "  {id: 2, billno: 'D1', billstatus: 'B', amount: 500, intdate: '2026-06-01', isredepositgenerate: true,"
            + "   srcdepositno: 'D0', finorginfo: {id: 100}, tradechannel: 'offline'},"
            + "  {id: 3, billno: 'D2', billstatus: 'B', amount: 300, apply: {id: 10}, finorginfo: {id: 100}, tradechannel: 'offline'},"
            + "  {id: 4, billno: 'D3', billstatus: 'B', amount: 700, apply: {id: 10}, finorginfo: {id: 100}, tradechannel: 'online'},"
            + "  {id: 5, billno: 'D4', billstatus: 'B', isredepositgenerate: true, iscreatewhenrelease: true, srcdepositno: 'D0'}],"
            + " gm_pledgebill: [{id: 50, pledgeno: {id: 1}, pledgetextno: 'D0'}],"
            + " cim_dptrevenue: [{id: 60, billstatus: 'B', sourcebillid: 1, revenuesort: 'redeposit_revenue'},"
            + "  {id: 61, billstatus: 'B', sourcebillid: 1, revenuesort: 'revenue'}]},"
            + " settings: {cim_relate_app: 'true'},"
            + " operation: {entity: 'cim_deposit', key: 'audit', ids: [2, 3, 4, 5], variables: {%s}}}";

    @Test
    void auditClosesRenewedSourceMovesPledgeAndPushesSettlementBills() {
        String out = run(String.format(RENEWAL, ""));
        assertEquals("subscribe_done", row("cim_deposit", 3).getString("bizstatus"));
        DynamicObject source = row("cim_deposit", 1);
        assertEquals("subscribe_end", source.getString("bizstatus"));
        // Renewal D1 of 500 covers all of D0's 500: redeemamount 500 and surplusamount 0, so D0
        // ends, with cleardate taken from D1's intdate.
        assertEquals(500, source.getBigDecimal("redeemamount").intValue());
        assertEquals(0, source.getBigDecimal("surplusamount").signum());
        assertEquals("2026-06-01", String.format("%tF", source.getDate("cleardate")));
        assertEquals("pledge_ing", row("cim_deposit", 2).getString("bizstatus"));
        // The pledge moves from D0 to the renewal: pledgeno becomes 2 and pledgetextno D1, and D1
        // takes pledge_ing.
        assertEquals(2L, row("gm_pledgebill", 50).getLong("pledgeno"));
        assertEquals("D1", row("gm_pledgebill", 50).getString("pledgetextno"));
        // Only the source's revenue of sort redeposit_revenue is audited; revenue 61 of sort
        // revenue stays saved.
        assertEquals("C", row("cim_dptrevenue", 60).getString("billstatus"));
        assertEquals("B", row("cim_dptrevenue", 61).getString("billstatus"));
        // the online bill is not written back: 1000 - 300
        assertEquals(700, row("cim_deposit_apply", 10).getBigDecimal("lastamount").intValue());
        // 700 is above zero and below the amount 1000, so the application is part handled.
        assertEquals("parthandled", row("cim_deposit_apply", 10).getString("applystatus"));
        // The first four lines in order: the audit itself, the source's revenue audit, the push of
        // D2 and D3 (ids 3 and 4) to ifm_deposit, and, with cim_relate_app true, their
        // registration under PushCasBillDtxCallback.
        assertEquals(List.of("operation audit cim_deposit [2, 3, 4, 5]", "operation audit cim_dptrevenue [60]",
                "operation pushtranshandlebill ifm_deposit [3, 4]",
                "consistency register DEPOSIT_ASYNCPUSHPAY cim_deposit [3, 4] callback "
                        + "kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback"), List.of(out.split("\n")).subList(0, 4));
    }

    @Test
    void auditWithSkipRedepositValidateLeavesSourceAndRevenueAndUnsetSettingRegistersNothing() {
        // Same data with skipredepositvalidate set and the cim_relate_app setting removed.
        String out = run(String.format(RENEWAL, "skipredepositvalidate: '1'").replace("settings: {cim_relate_app: 'true'},", ""));
        assertEquals("pledge_ing", row("cim_deposit", 1).getString("bizstatus"));
        // With the flag the renewal leaves D0 and its revenue alone and becomes subscribe_done
        // instead of pledge_ing; the push still happens, but without the setting nothing is
        // registered.
        assertEquals("subscribe_done", row("cim_deposit", 2).getString("bizstatus"));
        assertEquals("B", row("cim_dptrevenue", 60).getString("billstatus"));
        assertTrue(lines(out, "operation audit cim_dptrevenue").isEmpty());
        assertEquals(List.of("operation pushtranshandlebill ifm_deposit [3, 4]"), lines(out, "operation push"));
        assertTrue(lines(out, "consistency").isEmpty());
    }

    @Test
    void auditOfNoticeRenewalAuditsTheRevenueOfItsNoticeSource() {
        // N1 renews N0, and a fixed deposit also carries billno N0 under id 9; the source is
        // expected to be found among notice deposits, so only revenue 60 (sourcebillid 1) is
        // audited, not 61.
        String out = run("{data: {cim_noticedeposit: [{id: 1, billno: 'N0', billstatus: 'C', amount: 500},"
                + "  {id: 2, billno: 'N1', billstatus: 'B', isredepositgenerate: true, srcdepositno: 'N0', intdate: '2026-06-01'}],"
                + " cim_deposit: [{id: 9, billno: 'N0'}],"
                + " cim_dptrevenue: [{id: 60, billstatus: 'B', sourcebillid: 1, revenuesort: 'redeposit_revenue'},"
                + "  {id: 61, billstatus: 'B', sourcebillid: 9, revenuesort: 'redeposit_revenue'}]},"
                + " operation: {entity: 'cim_noticedeposit', key: 'audit', ids: [2]}}");
        assertEquals(List.of("operation audit cim_dptrevenue [60]"), lines(out, "operation audit cim_dptrevenue"));
    }

    @Test
    void unauditOfSettlementCentreDepositDeletesItsOwnRedepositsOnly() {
        // F2 and D4 both name F1 by srcdepositid, and F4 names nothing; unaudit of F1 is expected
        // to delete only F2, the one in F1's own entity.
        String out = run("{data: {ifm_deposit: [{id: 2, billno: 'F1', billstatus: 'C'}, {id: 3, billno: 'F2', srcdepositid: 2},"
                + "  {id: 4, billno: 'F4'}],"
                + " cim_deposit: [{id: 4, billno: 'D4', srcdepositid: 2}]},"
                + " operation: {entity: 'ifm_deposit', key: 'unaudit', ids: [2]}}");
        assertEquals(List.of("operation delete ifm_deposit [3]"), lines(out, "operation delete"));
        assertEquals("F4", row("ifm_deposit", 4).getString("billno"));
    }

    @Test
    void unauditRestoresPartlyReleasedSourceAndRemovesWhatAuditMade() {
        // D1 renewed D0 fully; D0's releases are 200 (audited, offline), 100 (audited, online,
        // TS), 50 (audited, online, TF) and 70 (saved, offline).
        String out = run("{data: {" + FIN_ORGS
                + " cim_deposit_apply: [{id: 10, applytype: 'deposit', amount: 1000, lastamount: 0, applystatus: 'handled'}],"
                + " cim_deposit: [{id: 1, billno: 'D0', bizstatus: 'subscribe_end', amount: 1000, redeemamount: 1000,"
                + "   cleardate: '2026-06-01', lastredeemdate: '2026-03-01'},"
                + "  {id: 2, billno: 'D1', billstatus: 'C', amount: 1000, isredepositgenerate: true, srcdepositno: 'D0',"
                + "   apply: {id: 10}, tradechannel: 'offline', finorginfo: {id: 100}},"
                + "  {id: 3, billno: 'D2', billstatus: 'A', srcdepositid: 2},"
                + "  {id: 5, billno: 'D5', billstatus: 'C', finorginfo: {id: 100}, tradechannel: 'online'}],"
                + " cim_release: [{id: 40, finbillno: {id: 1}, billstatus: 'C', tradechannel: 'offline', amount: 200},"
                + "  {id: 41, finbillno: {id: 1}, billstatus: 'C', tradechannel: 'online', bebankstatus: 'TS', amount: 100},"
                + "  {id: 42, finbillno: {id: 1}, billstatus: 'C', tradechannel: 'online', bebankstatus: 'TF', amount: 50},"
                + "  {id: 43, finbillno: {id: 1}, billstatus: 'B', tradechannel: 'offline', amount: 70}],"
                + " cim_dptrevenue: [{id: 60, loanbillno: 'D0', revenuesort: 'redeposit_revenue', billstatus: 'C'}],"
                + " cas_recbill: [{id: 70}]},"
                + " links: [{source: 'cim_deposit', sourceId: 5, target: 'cas_recbill', targetId: 70}],"
                + " operation: {entity: 'cim_deposit', key: 'unaudit', ids: [2, 5]}}");
        // D1 goes back to saved and subscribing, and D2, made from D1 by srcdepositid, is deleted.
        assertEquals("subscribe_ing", row("cim_deposit", 2).getString("bizstatus"));
        assertEquals("A", row("cim_deposit", 2).getString("billstatus"));
        assertNull(row("cim_deposit", 3));
        assertNull(row("cas_recbill", 70));
        DynamicObject source = row("cim_deposit", 1);
        assertEquals("subscribe_part", source.getString("bizstatus"));
        // Only the audited offline release and the succeeded online one count: 200 + 100 = 300
        // redeemed and 1000 - 300 = 700 left, so D0 is part released and its cleardate is cleared.
        assertEquals(300, source.getBigDecimal("redeemamount").intValue());
        assertEquals(700, source.getBigDecimal("surplusamount").intValue());
        assertNull(source.get("cleardate"));
        assertNull(row("cim_dptrevenue", 60));
        assertEquals(1000, row("cim_deposit_apply", 10).getBigDecimal("lastamount").intValue());
        // Application 10 gets D1's 1000 back: 0 + 1000 reaches its amount of 1000, so it is
        // handing again.
        assertEquals("handing", row("cim_deposit_apply", 10).getString("applystatus"));
        assertEquals(List.of("operation unaudit cim_deposit [2, 5]", "operation delete cim_deposit [3]",
                "operation delete cas_recbill [70]", "operation unaudit cim_dptrevenue [60]",
                "operation delete cim_dptrevenue [60]"), lines(out, "operation "));
        // D5, online with receipt 70 linked, has that receipt deleted and one deleterecpay entry
        // registered for it, naming cas_paybill and ifm_transhandlebill.
        assertEquals(List.of("consistency deleterecpay DPOSIT_DELETEPAY [5] recpay cas_paybill transhandle ifm_transhandlebill"),
                lines(out, "consistency"));
    }

    @Test
    void unauditRestoresUnreleasedSourceAsDoneAndInitSourceFromItsHandRedeemedAmount() {
        // D0 has no releases, so it goes back whole and in force; the opening-balance deposit I0
        // keeps its handredeemamt of 400 as redeemed, leaving 1000 - 400 = 600 and part released.
        run("{data: {cim_deposit: [{id: 1, billno: 'D0', bizstatus: 'subscribe_end', amount: 1000, redeemamount: 1000},"
                + "  {id: 6, billno: 'I0', bizstatus: 'subscribe_end', amount: 1000, isinit: true, handredeemamt: 400},"
                + "  {id: 2, billno: 'D1', billstatus: 'C', isredepositgenerate: true, srcdepositno: 'D0'},"
                + "  {id: 7, billno: 'D7', billstatus: 'C', isredepositgenerate: true, srcdepositno: 'I0'}]},"
                + " operation: {entity: 'cim_deposit', key: 'unaudit', ids: [2, 7]}}");
        assertEquals("subscribe_done", row("cim_deposit", 1).getString("bizstatus"));
        assertEquals(1000, row("cim_deposit", 1).getBigDecimal("surplusamount").intValue());
        assertEquals("subscribe_part", row("cim_deposit", 6).getString("bizstatus"));
        assertEquals(600, row("cim_deposit", 6).getBigDecimal("surplusamount").intValue());
    }
}

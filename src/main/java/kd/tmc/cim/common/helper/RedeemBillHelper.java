/*
 * Lookups on stored redeem bills (cim_redeem) of wealth-product subscriptions.
 */
package kd.tmc.cim.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class RedeemBillHelper {

    /** For each subscription, the latest redeem date among its audited redeem bills. */
    public static Map<Long, Date> checkLastRedeemDate(List<Long> finSubscribeIds) {
        QFilter filter = new QFilter("finbillno", "in", finSubscribeIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.query("cim_redeem", "finbillno,redeemdate", filter.toArray()).stream()
                .filter(r -> r.getDate("redeemdate") != null)
                .collect(Collectors.toMap(r -> r.getLong("finbillno"), r -> r.getDate("redeemdate"),
                        (d1, d2) -> d1.after(d2) ? d1 : d2));
    }

    /**
     * For each subscription of the redeem bills, the id of another redeem bill on it that is not
     * audited; the bills being checked don't count.
     */
    public static Map<Long, Long> getFinRedMapFromDb(List<ExtendedDataEntity> redeemBills) {
        List<Long> finIds = redeemBills.stream().map(r -> r.getDataEntity().getLong("finbillno.id")).collect(Collectors.toList());
        List<Long> ids = redeemBills.stream().map(r -> r.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("finbillno", "in", finIds).and("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .and("id", "not in", ids);
        return QueryServiceHelper.query("cim_redeem", "id,finbillno", filter.toArray()).stream()
                .collect(Collectors.toMap(r -> r.getLong("finbillno"), r -> r.getLong("id"), (id1, id2) -> id1));
    }
}

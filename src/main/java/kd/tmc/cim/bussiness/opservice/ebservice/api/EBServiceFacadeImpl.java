/*
 * The bank-service facade of the cim module: takes the status that a bank reports for a bill. A
 * bill may take a bank status only when it trades through the online channel, and only a known
 * bank status; anything else is answered with an error.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.api;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class EBServiceFacadeImpl {

    /**
     * Checks the bank status that the bill now carries.
     *
     * @param bizType the business the bill belongs to, such as deposit
     * @param bankMsg the bank's own text that came with the status
     * @param bill    the bill, already given its new bebankstatus
     * @return one result: SUCCESS, or ERROR with the reason
     */
    public List<EBResult> updateStatus(String bizType, String bankMsg, DynamicObject bill) {
        if (!TradeChannelEnum.isOnLine(bill.getString("tradechannel"))) {
            return Collections.singletonList(new EBResult(EBResultStatusCode.ERROR, String.format(
                    ResManager.loadKDString("单据%s的交易渠道不是线上交易，不能更新银行状态。", "EBServiceFacadeImpl_1", "tmc-cim-business"),
                    bill.getString("billno"))));
        }
        String bankStatus = bill.getString("bebankstatus");
        if (!BebankStatusEnum.contains(bankStatus)) {
            return Collections.singletonList(new EBResult(EBResultStatusCode.ERROR, String.format(
                    ResManager.loadKDString("银行状态%s无效。", "EBServiceFacadeImpl_2", "tmc-cim-business"), bankStatus)));
        }
        return Collections.singletonList(new EBResult(EBResultStatusCode.SUCCESS, null));
    }
}

/*
 * Blocks submitting an agreement deposit whose agreement bank account already has one. It makes
 * two passes. First it groups the submitted bills by account id, so that only the first bill per
 * account in this batch may pass. Then it queries stored agreement deposits on the same accounts
 * that are past the save state and in normal status. A submitted bill on such an account is
 * rejected unless its source deposit number matches a billno of a queried bill on that account.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AgreeDepositSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankacct");
        selector.add("srcdepositno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //按协定账号分组本批单据
        Map<Long, List<Long>> idMap = new HashMap<>();
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeBill = extData.getDataEntity();
            // ArrayList keeps batch order, which the indexOf test below relies on.
            Long bankAcctId = Optional.ofNullable(agreeBill.getDynamicObject("bankacct")).map(r -> r.getLong("id")).orElse(0L);
            List<Long> curBillIds = idMap.computeIfAbsent(bankAcctId, k -> new ArrayList<>());
            curBillIds.add(agreeBill.getLong("id"));
        }
        Set<Object> bankIds = Arrays.stream(dataEntity).map(r -> r.getDataEntity()).map(r -> r.getDynamicObject("bankacct")).filter(Objects::nonNull).map(r -> r.getPkValue()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("bankacct", "in", bankIds);
        // Bills still in the save state do not count as existing agreements.
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));//除暂存状态外
        qFilter.and(new QFilter("status", "=", AgreeDepositStatusEnum.NORMAL.getValue()));//执行中
        DynamicObjectCollection existAgree = QueryServiceHelper.query("cim_agreement_deposit", "id,bankacct,billno", qFilter.toArray());
        Set<Long> existBankIdSet = existAgree.stream().map(r -> r.getLong("bankacct")).collect(Collectors.toSet());
        Map<Long, Set<String>> existBillNoMap = existAgree.stream().collect(Collectors.groupingBy(r -> r.getLong("bankacct"),
                Collectors.mapping(r -> r.getString("billno"), Collectors.toSet())));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeBill = extData.getDataEntity();
            // A missing account maps to 0L for the lookup.
            Long bankId = Optional.ofNullable(agreeBill.getDynamicObject("bankacct")).map(r -> r.getLong("id")).orElse(0L);
            List<Long> doingAgreeIds = idMap.get(bankId);
            // Only the first bill per account in the batch passes. For example, bills A, B and C
            // on one account give the list [A, B, C]: A has index 0 and passes, while B and C get
            // the message.
            if (doingAgreeIds.size() > 1 && doingAgreeIds.indexOf(agreeBill.getLong("id")) > 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("已经存在相同协定账号的协定存款。", "AgreeDepositAuditValidator_0", "tmc-cim-business"));
            }
            // The source deposit number is matched against bill numbers of this bill's own account.
            if (!existBankIdSet.isEmpty() && existBankIdSet.contains(bankId)) {
                String srcDepositNo = agreeBill.getString("srcdepositno");
                if (EmptyUtil.isEmpty(srcDepositNo) || !existBillNoMap.get(bankId).contains(srcDepositNo)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("已经存在相同协定账号的协定存款。", "AgreeDepositAuditValidator_0", "tmc-cim-business"));
                }
            }
        }
    }
}

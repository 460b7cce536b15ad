/*
 * Applies a bank status reported by an institution to a deposit-service bill, using only the first
 * bill passed in. The full bill is loaded from the entity named in its name field, given the new
 * bebankstatus and sent to the bank-service facade. Any error or rollback result aborts with the
 * messages joined by spaces, before anything is saved. When the status is TS and the bill is a
 * release or notice release, the source cim_deposit found through finbillno gets the release
 * values written back and is saved before the release bill itself.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 存款单机构反馈修改状态
 *
 */
public class DepositModifyStatusService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("bebankstatus");
		selector.add("name");
		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		DynamicObject dataEntity = dataEntities[0];
		// The name field holds the entity number, so the bill is loaded with its own full type
		// rather than only the selector fields.
		DynamicObject dealDeposit = TmcDataServiceHelper.loadSingle(dataEntity.getLong("id"), EntityMetadataCache.getDataEntityType(dataEntity.getString("name")));
		dealDeposit.set("bebankstatus", dataEntity.getString("bebankstatus"));
		EBServiceFacadeImpl service = new EBServiceFacadeImpl();
		List<EBResult> result = service.updateStatus("deposit", "", dealDeposit);
		List<EBResult> errList = result.stream()
				.filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK)
				.collect(Collectors.toList());
		StringBuilder errMsg = new StringBuilder();
		for (EBResult errResult : errList) {
			errMsg.append(errResult.getErrMsg()).append(' ');
		}
		if (errMsg.length() > 0) {
			throw new KDBizException(errMsg.toString());
		}
		// 交易成功的赎回单回写原存款单
		List<String> releaseList = Arrays.asList("cim_release", "cim_noticerelease");
		if (BebankStatusEnum.TS.getValue().equals(dataEntity.getString("bebankstatus")) &&
				releaseList.contains(dataEntity.getString("name"))) {
			Object depositId = dealDeposit.getDynamicObject("finbillno").getPkValue();
			DynamicObject deposit = TmcDataServiceHelper.loadSingle(depositId, "cim_deposit");
			DepositHelper.setSrcDepositBillValues(deposit, dealDeposit);
			SaveServiceHelper.save(new DynamicObject[]{deposit});
		}
		SaveServiceHelper.save(new DynamicObject[]{dealDeposit});
	}

}

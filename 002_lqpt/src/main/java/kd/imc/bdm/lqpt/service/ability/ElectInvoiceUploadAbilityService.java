package kd.imc.bdm.lqpt.service.ability;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.ElectInvoiceUploadRequest;

public class ElectInvoiceUploadAbilityService extends LqptAbilityService {

	public ElectInvoiceUploadAbilityService(LqptRequest request, LqEpConfig config, String abilityId, String serviceId,
			String responClass) {
		super(request, config, abilityId, serviceId, responClass);
	}

	@Override
	public String getRequestContent() {
		List<LqptRequest> list = new ArrayList<>(1);
		ElectInvoiceUploadRequest request1 = (ElectInvoiceUploadRequest) request;
		request1.setPtbh(getLqEpConfig().getSydwptbh());
		list.add(request1);
		return SerializationUtils.toJsonString(list);
	}
}

/*
 * Adapts the default ability service for electronic invoice upload by stamping the request's ptbh
 * with the configured sydwptbh and sending it as a one-element JSON array instead of a bare
 * object.
 */
package kd.imc.bdm.lqpt.service.ability;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.ElectInvoiceUploadRequest;

public class ElectInvoiceUploadAbilityService extends LqptAbilityService {

	public ElectInvoiceUploadAbilityService(LqptRequest request, LqEpConfig config, String abilityId, String serviceId,
			String responseClass) {
		super(request, config, abilityId, serviceId, responseClass);
	}

	@Override
	public String getRequestContent() {
		List<LqptRequest> list = new ArrayList<>(1);
		// This cast throws ClassCastException if the request is of any other type.
		ElectInvoiceUploadRequest uploadRequest = (ElectInvoiceUploadRequest) request;
		uploadRequest.setPtbh(getLqEpConfig().getSydwptbh());
		list.add(uploadRequest);
		return SerializationUtils.toJsonString(list);
	}
}

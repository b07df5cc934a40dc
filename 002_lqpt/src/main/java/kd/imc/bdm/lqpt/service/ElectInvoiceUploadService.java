/*
 * Wraps invoice upload. uploadInvoiceData calls SxedService.subtract with tax number, invoice
 * number and total amount, and sends the request through LqptService only when that returns true.
 * uploadResult queries by acceptance serial number. It then deletes the invoice-number record,
 * settles the credit for that invoice according to the returned status, and maps the status to a
 * response. downloadXml only passes its request to LqptScheduleService.addSchedule.
 */
package kd.imc.bdm.lqpt.service;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.ElectInvoiceUploadRequest;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.ElectInvoiceUploadResultRequest;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceXmlDownloadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResultResponse;
import kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResultResponseItem;

/**
 * 
 * 发票上传service
 *
 */
public class ElectInvoiceUploadService {
	
	/**
	 * @desc:发票上传
	 */
	public LqptResponse uploadInvoiceData(ElectInvoiceUploadRequest request) {
		// A null request fails here, before subtract is called, so no credit is touched.
		if(request == null) {
			throw new KDBizException(LqptErrorCode.PARAM_EMPTY);
		}
		//判断授信额度
		SxedService sxedService = new SxedService();
		boolean flag = sxedService.subtract(request.getNsrsbh(), request.getFphm(), request.getHjje());
		// When subtract reports false, the caller gets SXED_LESS and nothing is sent.
		if(!flag) {
			return new LqptResponse(LqptErrorCode.SXED_LESS, false);
		}
		LqptService service = new LqptService();
		return service.send(request);
	}
	
	/**
	 * @desc:发票上传结果查询
	 */
	public LqptResponse uploadResult(String nsrsbh, String sllsh) {
		ElectInvoiceUploadResultRequest request = new ElectInvoiceUploadResultRequest();
		request.setNsrsbh(nsrsbh);
		request.setSllsh(sllsh);
		LqptService service = new LqptService();
		LqptResponse response = service.send(request);
		// A failed call, null data or an empty result list all fall through to the final "01"
		// processing response, with no record deleted and no credit change.
		if(response.success()) {
			//响应成功,查询结果成功
			ElectInvoiceUploadResultResponse uploadResult = (ElectInvoiceUploadResultResponse)response.getData();
			if(uploadResult != null) {
				List<ElectInvoiceUploadResultResponseItem> list = uploadResult.getResultList();
				if(list != null && !list.isEmpty()) {
					// Only the first result item is acted on; any further items are ignored.
					ElectInvoiceUploadResultResponseItem item = list.get(0);
					//查询成功,删除发票号
					InvoiceNoService invoiceNoService = new InvoiceNoService();
					// The invoice-number record is deleted for whatever status the item carries,
					// before the status is examined.
					invoiceNoService.invoiceSuccess(nsrsbh, item.getFphm());
					SxedService sxedService = new SxedService();
					// Status 00 or 03 settles the credit as used (true) and 02 as restored
					// (false). Any other status leaves the credit as it is.
					if(isUploadSuccess(item.getStatus())) {
						//成功，更新授信额度
						sxedService.updateSxed(nsrsbh, item.getFphm(), true);
					}else if("02".equals(item.getStatus())) {
						//失败,恢复授信额度
						sxedService.updateSxed(nsrsbh, item.getFphm(), false);
					}
					// Only 00 maps to SUCCESS. Status 03 is counted as used for credit but is
					// still returned to the caller with its own status and message.
					if("00".equals(item.getStatus())) {
						//上传成功
						return new LqptResponse(LqptErrorCode.SUCCESS);
					}else {
						return new LqptResponse(item.getStatus(), item.getMessage());
					}
				}
			}
		}
		//处理中
		return new LqptResponse("01", "发票上传处理中");
	}
	
	/**
	 * @desc:判断上传状态是否成功
	 */
	private boolean isUploadSuccess(String status) {
		//成功
		if("00".equals(status)) {
			return true;
		}
		//重复上传
		if("03".equals(status)) {
			return true;
		}
		return false;
	}
	
	/**
	 * @desc:添加xml下载定时任务
	 */
	public void downloadXml(InvoiceXmlDownloadRequest request) {
		LqptScheduleService service = new LqptScheduleService();
		service.addSchedule(request); 
	}

}

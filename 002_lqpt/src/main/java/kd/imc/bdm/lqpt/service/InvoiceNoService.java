/*
 * Hands out invoice numbers per tax number from a local pool (bdm_lqpt_invoiceno), whose record id
 * is the number itself. getInvoiceNo holds a per-tax-number DLock while it reads up to 10 unused
 * ids. When there are none, it calls splitInvoiceNo, which takes up to 10 numbers from at most 5
 * packs (bdm_lqpt_yfm) for the invoice year. It asks LqptService for a new 20-number pack only
 * when no usable pack exists and that year is the current year. A taken number is set to status 1.
 * sendBack resets it to 0, and invoiceSuccess deletes the row.
 */
package kd.imc.bdm.lqpt.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.lqpt.model.request.base.InvoiceNoRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.InvoiceNoResponse;

/**
 * @desc: 发票号码
 */
public class InvoiceNoService {

	private static Log logger = LogFactory.getLog(InvoiceNoService.class);

	/**
	 * Two-digit year string, used both for the invoice-date year and for the current year in
	 * splitInvoiceNo.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yy");

	private static String invoiceno_entity = "bdm_lqpt_invoiceno";

	private static String yfm_entity = "bdm_lqpt_yfm";

	/**
	 * Acts as the query limit for unused ids and as the most numbers one splitInvoiceNo call will
	 * create.
	 */
	private static int invoiceNoSize = 10;// 一次获取发票号码个数

	private static int yfmSize = 20;// 一次领用的号码数量

	/**
	 * @desc:获取发票号码
	 */
	public String getInvoiceNo(String nsrsbh, Date invoiceDate) {
		long start = System.currentTimeMillis();
		// The lock name carries the tax number, so different taxpayers never wait on each other.
		// try-with-resources closes the lock on every exit path.
		try (DLock lock = DLock.create("lqpt_invoiceno" + nsrsbh, "刷新卡片锁")) {// 针对每个企业
			// 等待获取锁
			int times = 0;
			int waitTimes = 0;
			// Both counters rise together, so the waitTimes bound of 10 ends the loop first: at
			// most ten tryLock(100) attempts, after which the method returns null.
			while (times < 200 && waitTimes < 10) {
				times++;
				waitTimes++;
				boolean flag = lock.tryLock(100);
				if (flag) {
					try {
						// 申请到锁,判断发票号码是否足够
						String year = sdf.format(invoiceDate);
						QFilter filter1 = new QFilter("nsrsbh", "=", nsrsbh);
						QFilter filter2 = new QFilter("status", "=", "0");
						List<Object> invoiceNoList = QueryServiceHelper.queryPrimaryKeys(invoiceno_entity,
								new QFilter[] { filter1, filter2 }, "id", invoiceNoSize);
						// Whichever branch runs, invoiceNoList ends up as a fresh query of unused
						// ids.
						if (invoiceNoList == null || invoiceNoList.isEmpty()) {
							// 没有未使用发票号码,重新获取一次
							splitInvoiceNo(nsrsbh, year);
							invoiceNoList = QueryServiceHelper.queryPrimaryKeys(invoiceno_entity,
									new QFilter[] { filter1, filter2 }, "id", invoiceNoSize);
						} else {
							invoiceNoList = QueryServiceHelper.queryPrimaryKeys(invoiceno_entity,
									new QFilter[] { filter1, filter2 }, "id", invoiceNoSize);
						}
						// Still empty after a refill happens when no pack for that year has
						// numbers left and no new pack was fetched, for example after a failed
						// request or for a past year.
						if (invoiceNoList == null || invoiceNoList.isEmpty()) {
							return null;
						}

						// The record id is the invoice number itself (see splitInvoiceNo), so the
						// id is returned as the number.
						String invoiceNo = invoiceNoList.get(0).toString();
						// 保存发票号码已用
						DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(invoiceno_entity);
						obj.set("id", invoiceNo);
						obj.set("status", "1");// 已用
						// Marking the number used while the lock is held keeps another call for
						// the same taxpayer from picking the same id.
						SaveServiceHelper.update(obj);
						logger.info("赋码{}-{}耗时{},等待次数{}", nsrsbh, invoiceNo, System.currentTimeMillis() - start,
								waitTimes);
						return invoiceNo;
					} finally {
						lock.unlock();
					}
				}
			}
		}
		return null;
	}

	/**
	 * @desc:发票校验失败，发票号放回
	 */
	public void sendBack(String nsrsbh, String invoiceNo) {
		// nsrsbh is not used. The row is found by id alone and set back to unused, so the next
		// getInvoiceNo can hand it out again.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(invoiceno_entity);
		obj.set("id", invoiceNo);
		obj.set("status", "0");// 未用
		SaveServiceHelper.update(new DynamicObject[] { obj });
	}

	/**
	 * @desc:上传发票成功
	 */
	public void invoiceSuccess(String nsrsbh, String invoiceNo) {
		// A null or empty number deletes nothing.
		if (!StringUtils.isEmpty(invoiceNo)) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(invoiceno_entity);
			DeleteServiceHelper.delete(mainEntityType, new Object[] { invoiceNo });
		}
	}

	/**
	 * @desc：拆分发票号码
	 * @Param: nsrsbh 税号 yy 发票日期的年份
	 */
	private void splitInvoiceNo(String nsrsbh, String yy) {
		QFilter filter1 = new QFilter("nsrsbh", "=", nsrsbh);
		QFilter filter2 = new QFilter("year", "=", yy);
		QFilter filter3 = new QFilter("sysl", ">", 0);
		// 取出可用的最多5个号码包,按id升序
		DynamicObject[] collect = BusinessDataServiceHelper.load(yfm_entity, "id,fpqshm,fpzzhm,lysl,sysl,update_time",
				new QFilter[] { filter1, filter2, filter3 }, "id", 5);
		// 系统日期的年份和获取的年份一致时再请求
		String curryear = sdf.format(new Date());
		// A new pack is requested only when no pack of that year still has numbers and the year is
		// the current one, so invoices dated in an earlier year never trigger a request.
		if ((collect == null || collect.length == 0) && curryear.equals(yy)) {
			// 没有获取的号码包,或者空包,那么就去请求
			boolean result = request(nsrsbh);

			if (result) {
				// 请求到号码再查
				collect = BusinessDataServiceHelper.load(yfm_entity, "id,fpqshm,fpzzhm,lysl,sysl,update_time",
						new QFilter[] { filter1, filter2, filter3 }, "id", 5);
			}
		}
		List<String> allList = new ArrayList<>(invoiceNoSize);
		if (collect != null && collect.length > 0) {
			List<DynamicObject> updateList = new ArrayList<>(4);// 待修改的号码包
			for (DynamicObject obj : collect) {
				int sysl = obj.getInt("sysl");
				if (sysl > 0) {
					// 计算所需的发票号,更新可用数
					List<String> list = getInvoiceNoList(obj.getString("fpzzhm"), sysl, invoiceNoSize - allList.size());
					sysl -= list.size();
					allList.addAll(list);
					// 更新可用数
					obj.set("sysl", sysl);
					updateList.add(obj);
					if (allList.size() >= invoiceNoSize) {
						// 号码足够了
						break;
					}
				}
			}
			// 更新号码包可用数
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
			// The list is reused to hold the new pool rows once the pack counts have been written.
			updateList.clear();
			// 生成可用号码入库
			for (String no : allList) {
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(invoiceno_entity);
				obj.set("id", no);
				obj.set("nsrsbh", nsrsbh);
				obj.set("invoice_no", no);
				obj.set("status", "0"); // 未用
				updateList.add(obj);
			}
			// Each new row is keyed by its number with status 0, making it visible to the
			// unused-id query in getInvoiceNo.
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * @desc:请求一个号码包到数据库
	 */
	private boolean request(String taxNo) {
		InvoiceNoRequest request = new InvoiceNoRequest();
		request.setNsrsbh(taxNo);
		request.setLysl(yfmSize);
		LqptService service = new LqptService();
		LqptResponse queryResponse = service.send(request);

		InvoiceNoResponse invoiceNoResponse;
		// On failure nothing is stored, and false stops splitInvoiceNo from querying again.
		if (queryResponse.success()) {
			invoiceNoResponse = (InvoiceNoResponse) queryResponse.getData();
			// 入库
			DynamicObject updateObj = BusinessDataServiceHelper.newDynamicObject(yfm_entity);
			updateObj.set("fpqshm", invoiceNoResponse.getFpqshm());
			updateObj.set("fpzzhm", invoiceNoResponse.getFpzzhm());
			updateObj.set("lysl", invoiceNoResponse.getLysl());
			updateObj.set("sysl", invoiceNoResponse.getLysl()); // 可用数量= 领用数量
			updateObj.set("create_time", new Date());
			updateObj.set("update_time", new Date());
			// The pack year is the first two characters of the start number. splitInvoiceNo
			// compares it with the two-digit invoice year.
			updateObj.set("year", invoiceNoResponse.getFpqshm().subSequence(0, 2)); // 号码包前2位
			updateObj.set("nsrsbh", taxNo);
			SaveServiceHelper.save(new DynamicObject[] { updateObj });
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @desc: 从号码包里面获取一些号码,最大一般不会大于10个
	 * 
	 * @param: fpzzhm 号码包最大号码值-18位 sysl 可用数量 size 需要多少号码
	 */
	private List<String> getInvoiceNoList(String fpzzhm, int sysl, int size) {
		// Takes numbers from the low end of the remaining range fpzzhm-sysl+1..fpzzhm. For
		// example, numeric part 120, sysl 20 and size 10 give start 101 and end 110, so 101..110
		// is returned. The caller then stores sysl 10, and the next call yields 111..120.
		List<String> list = new ArrayList<>(10);
		int length = fpzzhm.length();
		long noLongValue = 0;
		String year = "";
		// Beyond 18 characters, the leading part is kept as a text prefix and only the last 18 are
		// parsed. A shorter string is parsed whole with no prefix. Each result is appended as a
		// plain long, so leading zeros of the parsed part do not reappear.
		if (length > 18) {
			noLongValue = Long.parseLong(fpzzhm.substring(length - 18, length));
			year = fpzzhm.substring(0, length - 18);
		} else {
			noLongValue = Long.parseLong(fpzzhm);
		}
		long start = noLongValue - sysl + 1;
		long end = noLongValue;
		// When fewer numbers remain than requested, end stays at the maximum. For sysl 5 and size
		// 10 with maximum 120, only 116..120 are returned.
		if (sysl >= size) {
			end = noLongValue - (sysl - size);
		}
		while (start <= end) {
			list.add(year + start);
			start++;
		}
		return list;
	}

}

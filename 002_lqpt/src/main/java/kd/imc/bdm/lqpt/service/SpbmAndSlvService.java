/*
 * Downloads tax classification codes and usable tax rates for one taxpayer through LqptService and
 * mirrors them into the bdm_lqpt_spbm and bdm_lqpt_sl entities. Both methods follow the same path:
 * build a request carrying the taxpayer number, send it, map each returned item to a new dynamic
 * object, then delete every stored row for that taxpayer and save the new set. Each method returns
 * the number of objects it built. The count is 0 when the call fails or the list is null or empty,
 * and in those cases the stored rows are left untouched.
 */
package kd.imc.bdm.lqpt.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.lqpt.model.request.base.SlvRequest;
import kd.imc.bdm.lqpt.model.request.base.SpbmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.SlvResponse;
import kd.imc.bdm.lqpt.model.response.base.SlvResponseItem;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponse;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItem;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItemHy;

public class SpbmAndSlvService {

    private static Log logger = LogFactory.getLog(SpbmAndSlvService.class);

    /**
     * Returns how many codes were saved. For example, 3 returned items give an array of length 3,
     * a count of 3 and 3 saved objects.
     */
    public int querySpbmFromLq(String taxNo){
        logger.info("从乐企下载税收分类编码{}",taxNo);
        int count =0;

        SpbmRequest request = new SpbmRequest();
        request.setNsrsbh(taxNo);

        LqptService service = new LqptService();
        LqptResponse response = service.send(request);
        if(response.success()){
            // The data is cast to SpbmResponse, so a successful reply to an SpbmRequest must carry
            // that type or the cast throws.
            SpbmResponse spbmResponse = (SpbmResponse)response.getData();
            List<SpbmResponseItem> itemList = spbmResponse.getSsbmList();
            if(itemList != null && !itemList.isEmpty()) {
                DynamicObject[] array = new DynamicObject[itemList.size()];
                for (SpbmResponseItem item : itemList) {
                    DynamicObject spbmObject = BusinessDataServiceHelper.newDynamicObject("bdm_lqpt_spbm");
                    spbmObject.set("nsrsbh", taxNo);
                    // Each object gets its own timestamp, taken while it is mapped.
                    spbmObject.set("create_time", new Date());
                    spbmObject.set("number", item.getSphfwssflhbbm());
                    spbmObject.set("name", item.getSphfwmc());
                    spbmObject.set("fjbm", item.getFjbm());
                    spbmObject.set("tdyslxdm", item.getTdyslxdm());
                    spbmObject.set("cezs", item.getCezs());

                    spbmObject.set("bzs", item.getBzs());
                    spbmObject.set("jzjtdm", item.getJzjtdm());
                    spbmObject.set("sphfwfljc", item.getSphfwfljc());

                    spbmObject.set("sm", item.getSm());
                    spbmObject.set("zzssl", item.getZzssl());
                    spbmObject.set("zsl", item.getZsl());
                    spbmObject.set("zzstsgl", item.getZzstsgl());
                    spbmObject.set("zzszcyj", item.getZzszcyj());
                    spbmObject.set("zzstsnrdm", item.getZzstsnrdm());
                    spbmObject.set("xfsgl", item.getXfsgl());
                    spbmObject.set("xfszcyj", item.getXfszcyj());
                    spbmObject.set("xfstsnrdm", item.getXfstsnrdm());
                    spbmObject.set("gjz", item.getGjz());
                    spbmObject.set("sfhzx", item.getSfhzx());
                    spbmObject.set("dytjjbm", item.getDytjjbm());
                    spbmObject.set("hgjcksppm", item.getHgjcksppm());
                    spbmObject.set("qyrq", item.getQyrq());
                    spbmObject.set("tyrq", item.getTyrq());

                    // Each industry entry becomes one row of the zspmlist child collection. An
                    // item without entries is saved with an empty collection.
                    List<SpbmResponseItemHy> zspmList = item.getZspmList();
                    if (zspmList != null && !zspmList.isEmpty()) {
                        DynamicObjectCollection collect = spbmObject.getDynamicObjectCollection("zspmlist");
                        for (SpbmResponseItemHy hy : zspmList) {
                            DynamicObject entry = collect.addNew();
                            entry.set("hydm", hy.getHydm());
                            entry.set("dydhy", hy.getDydhy());
                            entry.set("hydydzspm1", hy.getHydydzspm1());
                            entry.set("hydydzsmc1", hy.getHydydzsmc1());
                            entry.set("hydydzspm2", hy.getHydydzspm2());
                            entry.set("hydydzsmc2", hy.getHydydzsmc2());
                        }
                    }

                    // count doubles as the write index, so after the loop it equals
                    // itemList.size() and the array has no empty slots.
                    array[count++] = spbmObject;

                }

                //先删后增
                QFilter filter = new QFilter("nsrsbh","=",taxNo);
                // Deletion runs only after every item has been mapped and only when there is data,
                // so a failed or empty download never clears the existing codes. Deleting by
                // taxpayer number replaces the whole set, so repeated downloads do not pile up
                // duplicates.
                DeleteServiceHelper.delete("bdm_lqpt_spbm",new QFilter[]{filter});

                SaveServiceHelper.save(array);
            }
        }

        return count;
    }


    /**
     * Follows the same flow as querySpbmFromLq but for tax rates, with no child rows. It returns
     * the number of rate rows saved.
     */
    public int queryLvFromLq(String taxNo){
        logger.info("从乐企下载可用税率{}",taxNo);
        int count =0;

        SlvRequest request = new SlvRequest();
        request.setNsrsbh(taxNo);

        LqptService service = new LqptService();
        LqptResponse response = service.send(request);
        if(response.success()){
            SlvResponse slvResponse = (SlvResponse)response.getData();
            List<SlvResponseItem> list = slvResponse.getSlzslList();
            if(list != null && !list.isEmpty()) {
                DynamicObject[] array = new DynamicObject[list.size()];
                for (SlvResponseItem item : list) {
                    DynamicObject slObject = BusinessDataServiceHelper.newDynamicObject("bdm_lqpt_sl");
                    slObject.set("nsrsbh", taxNo);
                    slObject.set("create_time", new Date());
                    // create_time and update_time both get the current time because this method
                    // only ever creates rows and never updates them.
                    slObject.set("update_time", new Date());
                    slObject.set("csxz", item.getCsxz());
                    slObject.set("slzsl", item.getSlzsl());
                    slObject.set("yslbz", item.getYslbz());
                    slObject.set("dyysl", item.getDyysl());
                    slObject.set("cszt", item.getCszt());
                    slObject.set("yxqq", item.getYxqq());
                    slObject.set("yxqz", item.getYxqz());
                    slObject.set("tyrq", item.getTyrq());

                    // As with the codes, count is the array index, so the array is filled exactly
                    // once per returned rate.
                    array[count++] = slObject;

                }

                //先删后增
                QFilter filter = new QFilter("nsrsbh","=",taxNo);
                // The nsrsbh filter limits the delete to this taxpayer, so rate rows stored for
                // other taxpayers are kept.
                DeleteServiceHelper.delete("bdm_lqpt_sl",new QFilter[]{filter});

                SaveServiceHelper.save(array);
            }
        }

        // A result of 0 can mean either a failed call or an empty rate list, and the caller cannot
        // tell the two apart.
        return count;
    }


}

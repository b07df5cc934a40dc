/*
 * Stores lqpt requests in the bdm_lqpt_schedule entity and sends them later in a batch.
 * addSchedule serializes a request to JSON with its concrete class name and saves it at status 0.
 * execute loads every row still at status 0, rebuilds each request from that class name and body,
 * and sends it through LqptService. It then writes status 1 or 2, the error code, the message and
 * the serialized reply data back onto the same row. After one pass a row is no longer at 0, so
 * later execute calls do not pick it up again.
 */
package kd.imc.bdm.lqpt.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

/**
 * lqpt延时请求：先入队，由定时任务发送
 */
public class LqptScheduleService {

    private static Log logger = LogFactory.getLog(LqptScheduleService.class);

    private static final String SCHEDULE_ENTITY = "bdm_lqpt_schedule";

    /**
     * Columns loaded for each queued row; execute sets status, error_code, error_msg,
     * response_body and update_time on these rows and saves them back.
     */
    private static final String FIELDS = "id,nsrsbh,request_class,request_body,status,error_code,error_msg,response_body,create_time,update_time";

    // 状态：0待发送 1已发送 2失败
    public static final String STATUS_WAIT = "0";
    public static final String STATUS_SENT = "1";
    public static final String STATUS_FAIL = "2";

    /**
     * @desc:请求入队
     */
    public void addSchedule(LqptRequest request) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(SCHEDULE_ENTITY);
        Date now = new Date();
        obj.set("nsrsbh", request.getNsrsbh());
        // The concrete class name is kept because execute needs it for Class.forName to rebuild
        // the right subtype, since the JSON body alone does not name it.
        obj.set("request_class", request.getClass().getName());
        obj.set("request_body", SerializationUtils.toJsonString(request));
        obj.set("status", STATUS_WAIT);
        obj.set("create_time", now);
        obj.set("update_time", now);
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    /**
     * @desc:发送所有待发送的请求并记录结果
     */
    public void execute() {
        DynamicObject[] rows = BusinessDataServiceHelper.load(SCHEDULE_ENTITY, FIELDS,
                new QFilter[] { new QFilter("status", "=", STATUS_WAIT) });
        if (rows == null) {
            return;
        }
        LqptService service = new LqptService();
        for (DynamicObject row : rows) {
            try {
                // An unknown class, unreadable JSON, a class that is not an LqptRequest, or an
                // exception from send all fall through to the catch, which marks the row failed
                // with SEND_ERROR.
                Class<?> clazz = Class.forName(row.getString("request_class"));
                LqptRequest request = (LqptRequest) SerializationUtils.fromJsonString(row.getString("request_body"), clazz);
                LqptResponse response = service.send(request);
                // A reply that arrives but is not a success is stored as status 2 with the reply's
                // own code and description, unlike the catch branch, which stores SEND_ERROR.
                row.set("status", response.success() ? STATUS_SENT : STATUS_FAIL);
                row.set("error_code", response.getErrcode());
                row.set("error_msg", response.getDescription());
                row.set("response_body", response.getData() == null ? null : SerializationUtils.toJsonString(response.getData()));
            } catch (Exception e) {
                logger.error("lqpt延时请求发送失败" + row.getPkValue(), e);
                row.set("status", STATUS_FAIL);
                row.set("error_code", LqptErrorCode.SEND_ERROR.getCode());
                row.set("error_msg", e.toString());
            }
            row.set("update_time", new Date());
            // Each row is saved on its own, so rows handled earlier keep their results even if a
            // later save throws and ends the loop.
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
    }
}

/*
 * Writes operation log entries stamped with the current user, the current org and the time. It
 * also builds change summaries for such logs by comparing two objects field by field. Each
 * property value is first reduced to text by text(), and only the fields whose texts differ are
 * reported.
 */
package kd.imc.bdm.common.helper;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.IDataEntityProperty;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 操作日志
 */
public class ImcLogHelper {

    private ImcLogHelper() {
    }

    /**
     * 记录当前用户在当前组织的一条操作日志
     */
    public static void addLog(String appId, String entity, String opName, String desc) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entity);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(desc);
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * 比较同一实体的两个对象（分录除外），返回有变化的字段，如 name[旧名称->新名称],priority2[1->2]
     */
    public static String compareDynamic(DynamicObject source, DynamicObject target) {
        StringBuilder changes = new StringBuilder();
        // The properties come from target's entity type and are read by name on source as well, so
        // both objects are expected to be of the same entity.
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object before = source.get(name);
            Object after = target.get(name);
            // A collection on either side is skipped, so changes inside entry rows never appear in
            // the summary.
            if (before instanceof DynamicObjectCollection || after instanceof DynamicObjectCollection) {
                continue;
            }
            String beforeText = text(before);
            String afterText = text(after);
            // Texts are compared rather than raw values, so null and "" count as equal, and two
            // references to the same primary key count as unchanged.
            if (!Objects.equals(beforeText, afterText)) {
                if (changes.length() > 0) {
                    changes.append(',');
                }
                changes.append(name).append('[').append(beforeText).append("->").append(afterText).append(']');
            }
        }
        return changes.toString();
    }

    /**
     * Null becomes "" and a referenced object becomes its primary key. A date uses a pattern
     * precise to the second, so a change of milliseconds alone is not reported. Every other value
     * uses toString.
     */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        }
        return value.toString();
    }
}

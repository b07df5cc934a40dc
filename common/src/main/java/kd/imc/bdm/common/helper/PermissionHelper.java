/*
 * Checks the current user's permission item on an entity and throws a business exception when it
 * is missing. The overloads narrow down in turn. The plugin form finds the entity from its view
 * and uses app "bdm", the next adds the current org, and the last asks the platform service.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 权限校验
 */
public class PermissionHelper {

    /**
     * 校验当前用户在当前组织对插件所在实体的权限，无权限时抛出异常
     */
    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem) {
        IFormView view = plugin.getView();
        // A list view gives the form id of the bill it lists; any other view gives the entity type
        // of its data model.
        String entity = view instanceof IListView ? ((IListView) view).getBillFormId()
                : view.getModel().getDataEntity().getDataEntityType().getName();
        checkPermission("bdm", entity, permItem);
    }

    /**
     * 校验当前用户在当前组织的权限，无权限时抛出异常
     */
    public static void checkPermission(String appId, String entity, ImcPermItemEnum permItem) {
        checkPermission(appId, entity, RequestContext.get().getOrgId(), permItem);
    }

    /**
     * 校验当前用户在指定组织的权限，无权限时抛出异常
     */
    public static void checkPermission(String appId, String entity, long orgId, ImcPermItemEnum permItem) {
        int result = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId,
                entity, permItem.getPermId());
        // Only a result of 1 counts as granted; any other value throws, with the permission item's
        // name in the message.
        if (result != 1) {
            throw new KDBizException(String.format("无“%s”权限，请联系管理员。", permItem.getName()));
        }
    }
}

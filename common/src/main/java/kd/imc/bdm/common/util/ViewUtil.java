/*
 * Wraps the usual ways a form plugin opens other pages or pushes data to its controls. List pages
 * open as modal bos_listf7 pages over a given bill form. Plain forms all go through the private
 * openForm, and the dialog and main-tab overloads differ only in show type and caption. Close
 * results reach the plugin's closedCallBack tagged with the action id. Yes/no answers reach
 * confirmCallBack tagged with the callback id, so a plugin tells its calls apart by those ids.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 视图工具
 */
public class ViewUtil {

    /**
     * 向自定义控件发送数据
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String key) {
        // getControl returns its generic type, so a key naming a control that is not a
        // CustomControl fails here with a ClassCastException.
        CustomControl control = plugin.getControl(key);
        control.setData(data);
    }

    /**
     * 以模态对话框打开列表
     * @param filter 列表过滤条件
     * @param billFormId 列表的表单 id
     * @param actionId 回调标识，关闭时回调插件的 closedCallBack
     * @param isLookUp 是否为选择（查找）列表
     * @param multiSelect 是否多选
     * @param selectedPks 预先选中的行主键
     * @param customParams 自定义参数
     * @param caption 标题
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId,
            String actionId, boolean isLookUp, boolean multiSelect, Object[] selectedPks,
            Map<String, Object> customParams, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        // The list always opens in the bos_listf7 shell form; billFormId chooses the entity whose
        // rows it lists.
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        parameter.setMultiSelect(multiSelect);
        // A null filter, preselection or parameter map leaves that part of the parameter at its
        // default instead of overwriting it.
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        if (selectedPks != null) {
            parameter.setSelectedRows(selectedPks);
        }
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback is set here even when actionId is null, whereas openForm skips it in that
        // case.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 是/否确认框，结果回调插件的 confirmCallBack
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        // The listener carries both the callback id and the plugin, so the answer is delivered to
        // this plugin with that id to switch on.
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * 设置下拉框的选项
     * @param items 显示名 -> 值
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> items) {
        ComboEditUtil.fillComboEdit(plugin.getView().getControl(key), items, true);
    }

    /**
     * 以模态对话框打开表单（页面 id 由平台生成）
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId,
            String actionId) {
        // Passes a null pageId so that the platform generates the page id.
        openDialog(plugin, null, customParams, formId, actionId);
    }

    /**
     * 以模态对话框打开表单，关闭时回调插件的 closedCallBack
     * @param pageId 新页面 id，为空时由平台生成
     * @param actionId 回调标识，为空时不回调
     */
    public static void openDialog(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
            String formId, String actionId) {
        openForm(plugin, pageId, customParams, formId, actionId, null, ShowType.Modal);
    }

    /**
     * 在主页新页签打开表单
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
            String formId, String actionId) {
        // Passes a null caption, so no title is set on the parameter.
        openMainNewTabPage(plugin, pageId, customParams, formId, actionId, null);
    }

    /**
     * 在主页新页签打开表单，并指定标题
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
            String formId, String actionId, String caption) {
        openForm(plugin, pageId, customParams, formId, actionId, caption, ShowType.MainNewTabPage);
    }

    private static void openForm(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
            String formId, String actionId, String caption, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // pageId and caption are passed on as given, even when null; only customParams and the
        // callback are guarded.
        parameter.setPageId(pageId);
        parameter.setCaption(caption);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.getOpenStyle().setShowType(showType);
        // Without an actionId no close callback is registered, so the plugin is not called back
        // when this page closes.
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        plugin.getView().showForm(parameter);
    }
}

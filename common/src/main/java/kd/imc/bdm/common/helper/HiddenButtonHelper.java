/*
 * Hides every control named by the given keys on the plugin's current view, in a single call.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 按钮隐藏
 */
public class HiddenButtonHelper {

    private HiddenButtonHelper() {
    }

    /**
     * 隐藏页面的关闭按钮
     */
    public static void hideClose(AbstractFormPlugin plugin, String... closeKeys) {
        plugin.getView().setVisible(Boolean.FALSE, closeKeys);
    }
}

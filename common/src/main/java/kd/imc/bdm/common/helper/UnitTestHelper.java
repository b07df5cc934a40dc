package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 单元测试开关
 */
public class UnitTestHelper {

    private UnitTestHelper() {
    }

    /**
     * 参数配置 bdm_unit_test / enable 为 true 时处于单元测试模式
     */
    public static boolean isUnitTest() {
        return "true".equals(ImcConfigUtil.getValue("bdm_unit_test", "enable"));
    }
}

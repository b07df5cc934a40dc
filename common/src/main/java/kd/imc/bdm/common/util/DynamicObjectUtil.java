package kd.imc.bdm.common.util;

/**
 * 实体对象工具
 */
public class DynamicObjectUtil {
}

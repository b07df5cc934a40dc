package kd.imc.bdm.common.util;

/**
 * 实体属性工具
 */
public class PropertieUtil {
}

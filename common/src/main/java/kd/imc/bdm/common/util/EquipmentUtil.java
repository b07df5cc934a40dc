package kd.imc.bdm.common.util;

/**
 * 税控设备工具
 */
public class EquipmentUtil {
}

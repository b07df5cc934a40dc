package kd.imc.bdm.common.util;

/**
 * 视图工具
 */
public class ViewUtil {
}

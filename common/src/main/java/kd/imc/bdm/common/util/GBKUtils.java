package kd.imc.bdm.common.util;

/**
 * GBK 字节长度工具
 */
public class GBKUtils {
}

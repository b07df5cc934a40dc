package kd.imc.bdm.common.util;

/**
 * 税号与企业工具
 */
public class TaxUtils {
}

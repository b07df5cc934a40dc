package kd.imc.bdm.common.constant;

/**
 * 公共常量
 */
public class CommonConstant {
}

package kd.imc.bdm.common.util;

/**
 * 唯一标识
 */
public class UUID {
}

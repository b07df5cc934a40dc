package kd.imc.bdm.common.helper;

/**
 * 权限校验
 */
public class PermissionHelper {
}

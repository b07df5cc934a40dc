package kd.imc.bdm.common.helper;

/**
 * 组织与企业权限
 */
public class OrgHelper {
}

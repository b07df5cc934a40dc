package kd.imc.bdm.common.helper;

/**
 * 保存服务
 */
public class ImcSaveServiceHelper {
}

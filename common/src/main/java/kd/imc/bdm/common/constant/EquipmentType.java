/*
 * Tells whether a device type code equals the LY server code; a null code yields false.
 */
package kd.imc.bdm.common.constant;

/**
 * 税控设备类型
 */
public class EquipmentType {

    /** LY服务器 */
    private static final String LY_SERVER = "6";

    private EquipmentType() {
    }

    public static boolean isLyServer(String equipmentType) {
        return LY_SERVER.equals(equipmentType);
    }
}

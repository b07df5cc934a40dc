package kd.imc.bdm.common.constant;

/**
 * 税控设备类型
 */
public class EquipmentType {

    /** 联云服务器 */
    public static final String LY_SERVER = "6";

    private EquipmentType() {
    }

    public static boolean isLyServer(String equipmentType) {
        return LY_SERVER.equals(equipmentType);
    }
}

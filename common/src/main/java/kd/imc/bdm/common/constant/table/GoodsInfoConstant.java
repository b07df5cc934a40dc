/*
 * Holds the query fields, product oil units and tax codes, an id generator and the detail
 * source-type enum for the invoicing item form. The two arrays are private and handed out only as
 * clones, so callers cannot change the shared values.
 */
package kd.imc.bdm.common.constant.table;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 开票项（bdm_goods_info）常量
 */
public class GoodsInfoConstant {

    /**
     * 开票项及其明细（单位、转换率）的查询字段
     */
    public static final String SELECT_PROPERTIES = "id,number,name,org,bdm_goods_info_item.sourcetype,"
            + "bdm_goods_info_item.material_no,bdm_goods_info_item.material_name,bdm_goods_info_item.baseunit,"
            + "bdm_goods_info_item.modelnum_rate";

    /**
     * 成品油单位
     */
    private static final String[] OIL_UNIT = {"吨", "升"};

    /**
     * 成品油税收分类编码
     */
    private static final String[] PRODUCT_OIL_TAX_CODE = {"1070101010100000000", "1070101010200000000",
        "1070101020100000000", "1070101020200000000", "1070101030100000000", "1070101040100000000",
        "1070101050100000000", "1070101060100000000", "1070101070100000000"};

    /**
     * 编码流水：时间（到毫秒）加四位随机数
     */
    public static String getID() {
        // Produces 21 characters: 17 timestamp digits and 4 random digits, zero-padded so that 42
        // becomes 0042. A new SimpleDateFormat is built per call, so no formatter instance is
        // shared between threads. Two calls in the same millisecond give the same result only if
        // their random parts match.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
    }

    public static String[] getOilUnit() {
        return OIL_UNIT.clone();
    }

    public static String[] getProductOilTaxCode() {
        return PRODUCT_OIL_TAX_CODE.clone();
    }

    /**
     * 明细来源类型
     */
    public enum SourceTypeEnum {
        MATERIAL("0", "物料"),
        MATERIAL_TYPE("1", "物料分类"),
        GOODS_NAME("2", "商品"),
        EXPENSE_ITEM("5", "费用项目");

        private final String code;
        private final String value;

        SourceTypeEnum(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        /**
         * 按编码取来源类型；未填来源类型的明细为物料，未知编码为 null
         */
        public static SourceTypeEnum getValueByCode(String code) {
            // A blank code, such as null or "", falls back to MATERIAL before the loop runs, while
            // a non-blank unknown code such as "3" returns null.
            if (StringUtils.isBlank(code)) {
                return MATERIAL;
            }
            for (SourceTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }
}

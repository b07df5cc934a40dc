/*
 * Pairs each permission item id with its display name; lookups go through the id, since names are
 * not unique.
 */
package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {

    ITEM_NEW("item_new", "新增"),
    ITEM_EDIT("item_edit", "修改"),
    /**
     * Shares its display name with ITEM_EDIT, so the name alone cannot tell the two apart and only
     * getPermId does.
     */
    ITEM_MODIFY("item_modify", "修改"),
    ITEM_DELETE("item_delete", "删除"),
    ITEM_SAVE("item_save", "保存"),
    CREATE_QRCODE("create_qrcode", "生成开票二维码"),
    IMC_APPLY_CA("imc_apply_ca", "申请CA"),
    BDM_IMPORT_ORG("bdm_import_org", "组织架构调整"),
    BDM_ORG_BATCH_IMPORT("bdm_org_batch_import", "组织批量导入");

    private final String permId;
    private final String name;

    ImcPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        return name;
    }
}

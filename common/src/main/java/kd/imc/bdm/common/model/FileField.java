/*
 * Holds one import-template column: the field code that parsed row data is keyed by, the header
 * name used in error messages, and the column position as both a number and a letter. Only the
 * code and name have setters, so the column position is fixed once the four-argument constructor
 * sets it, and the no-argument constructor leaves it at 0 and null.
 */
package kd.imc.bdm.common.model;

/**
 * 导入模板字段：字段编码、表头名称，及其在文件中的列（colIndex 从 1 开始，fieldOrder 为列字母）
 */
public class FileField {

    private String fieldCode;
    private String fieldName;
    private int colIndex;
    private String fieldOrder;

    public FileField() {
    }

    public FileField(String fieldCode, String fieldName, int colIndex, String fieldOrder) {
        this.fieldCode = fieldCode;
        this.fieldName = fieldName;
        this.colIndex = colIndex;
        this.fieldOrder = fieldOrder;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getFieldOrder() {
        return fieldOrder;
    }
}

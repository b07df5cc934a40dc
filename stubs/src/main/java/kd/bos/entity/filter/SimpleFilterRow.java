// Stand-in for the host platform's filter condition row: field, compare operator (as QFilter
// takes it), value and the logic ("and"/"or") that joins it to the row before.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private Object value;
    private String logic = "and";

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, Object value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}

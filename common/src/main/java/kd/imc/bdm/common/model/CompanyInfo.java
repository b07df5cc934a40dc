/*
 * Mutable holder for one match of a fuzzy enterprise lookup, pairing a company name with its tax
 * number; both stay null until set.
 */
package kd.imc.bdm.common.model;

/**
 * 企业模糊查询结果
 */
public class CompanyInfo {

    private String name;
    private String taxNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}

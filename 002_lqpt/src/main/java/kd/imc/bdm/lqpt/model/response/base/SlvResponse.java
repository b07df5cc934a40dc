/*
 * Wraps the rate list; the list reference is kept and returned without copying, and it is null
 * until set.
 */
package kd.imc.bdm.lqpt.model.response.base;

import java.util.List;

/**
 * 可用税率查询结果
 */
public class SlvResponse {

    // 税率/征收率列表
    private List<SlvResponseItem> slzslList;

    public List<SlvResponseItem> getSlzslList() {
        return slzslList;
    }

    public void setSlzslList(List<SlvResponseItem> slzslList) {
        this.slzslList = slzslList;
    }
}

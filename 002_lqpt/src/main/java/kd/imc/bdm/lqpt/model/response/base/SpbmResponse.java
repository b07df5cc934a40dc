/*
 * Wraps the tax classification code list; the list reference is stored and returned as is, and it
 * is null until set.
 */
package kd.imc.bdm.lqpt.model.response.base;

import java.util.List;

/**
 * 商品税收分类编码查询结果
 */
public class SpbmResponse {

    // 税收分类编码列表
    private List<SpbmResponseItem> ssbmList;

    public List<SpbmResponseItem> getSsbmList() {
        return ssbmList;
    }

    public void setSsbmList(List<SpbmResponseItem> ssbmList) {
        this.ssbmList = ssbmList;
    }
}

/*
 * Checks the preferential-policy fields of each goods info bill on submit and, when they pass,
 * stores its computed prices. validate runs checkBill per entity and turns any KDBizException into
 * an error message on that entity, so a failure in one bill does not stop the others. checkBill
 * throws before calculatePrices runs, so "prices" is written only for bills that pass the checks.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.GoodsUtil;
import kd.imc.bdm.common.util.TaxRateUtil;

public class GoodsInfoFormValidator extends AbstractValidator {

    /**
     * 提交
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject  goodsInfo = dataEntity.getDataEntity();
            try {
                checkBill(goodsInfo);
            } catch (KDBizException exception) {
                // The exception text is passed as the default string for the resource key, so it
                // is the text the user sees.
                addErrorMessage(dataEntity, ResManager.loadKDString(exception.getMessage(), "GoodsInfoFormValidator_0", "imc-bdm-formplugin"));
            }
        }
    }

    private void checkBill(DynamicObject goodsInfo) {
        //享受优惠政策(privilegeflag)优惠政策内容(privilegetype)
        String privilegeFlag = goodsInfo.getString("privilegeflag");
        String privilegeType = goodsInfo.getString("privilegetype");
        // Only privilegeflag "1" triggers the policy checks; any other value goes straight to the
        // price calculation.
        if ("1".equals(privilegeFlag)) {
            if (StringUtils.isBlank(privilegeType)) {
                throw new KDBizException("请按要求填写\"优惠政策内容\"。享受优惠政策时优惠政策内容不能为空。");
            }
            //税率
            DynamicObject taxcode = goodsInfo.getDynamicObject("taxcode");
            // A bill without a tax code is checked with an empty special-management value; any
            // non-null result of checkPrivilegeType is the error text.
            String zzstsgl = taxcode == null ? "" : taxcode.getString("vatspecialmanagement");
            String msg = TaxRateUtil.checkPrivilegeType(zzstsgl, privilegeType, goodsInfo.getString("taxrate"));
            if (null != msg) {
                throw new KDBizException(msg);
            }
        }
        calculatePrices(goodsInfo);
    }

    private void calculatePrices(DynamicObject goodsInfo) {
        BigDecimal price = goodsInfo.getBigDecimal("price");
        String taxRate = goodsInfo.getString("taxrate");
        boolean istaxinclusive = goodsInfo.getBoolean("isinclusive");

        // The price, the tax rate string and the tax-inclusive flag together decide the value
        // stored in "prices".
        goodsInfo.set("prices", GoodsUtil.calcPrices(price, taxRate, istaxinclusive));

    }
}

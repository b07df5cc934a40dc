/*
 * Checks invoice title records before an operation and fills their contact fields from the default
 * address row. For each entity, validate runs checkTaxNo first and setDefaultInfo second. A
 * KDBizException from either becomes an error message for that entity, and the loop moves on to
 * the next entity. A title that fails the identifier check therefore never gets its defaults
 * copied. Both checks search bdm_invice_title_strate under the title's org filter to reject a tax
 * number or ID number that another title already uses.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy.op.validator;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.RegexUtil;

public class InvoiceTitleFormValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoiceTitle = dataEntity.getDataEntity();
            try {
                checkTaxNo(invoiceTitle);
                setDefaultInfo(invoiceTitle);
            } catch (KDBizException e) {
                // The thrown exception text is passed in as the default resource text, so the
                // message shown is the one thrown below.
                addErrorMessage(dataEntity, ResManager.loadKDString(e.getMessage(), "InvoiceTitleFormValidator_0", "imc-bdm-formplugin"));
            }
        }
    }

    private void setDefaultInfo(DynamicObject invoiceTitle) {
        DynamicObjectCollection items = invoiceTitle.getDynamicObjectCollection("items");
        // With no address rows, the four contact fields are cleared rather than left with old
        // values.
        if(CollectionUtils.isEmpty(items)){
            invoiceTitle.set("openingbank","");
            invoiceTitle.set("addr","");
            invoiceTitle.set("mobilephone","");
            invoiceTitle.set("email","");
            return;
        }
        // Having rows but none marked default is an error; at least one row must carry isdefault.
        if (items.stream().noneMatch(item -> item.getBoolean("isdefault"))){
            throw new KDBizException("请设置一个默认的地址信息");
        }
        // Only the first default row is copied; the break ignores any later rows that are also
        // marked default.
        for (DynamicObject item : items) {
            if(!item.getBoolean("isdefault")){
                continue;
            }
            invoiceTitle.set("openingbank",item.getString("itemopeningbank"));
            invoiceTitle.set("addr",item.getString("itemaddr"));
            invoiceTitle.set("mobilephone",item.getString("itemmobilephone"));
            invoiceTitle.set("email",item.getString("itememail"));
            break;
        }

    }

    private void checkTaxNo(DynamicObject invoiceTitle) {
        // Only a company title with a non-blank tax number takes the tax number branch. Every
        // other case, including a company with a blank tax number, goes to the ID number check.
        String taxno = invoiceTitle.getString("taxno");
		//纳税人识别号是否存在
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(invoiceTitle.get("org"));

		//根据抬头类型加入条件
		if (InvoiceBuyerTypeEnum.company.getTypeCode().equals(invoiceTitle.getString("buyertype"))
				&& StringUtils.isNotBlank(taxno)) {
			int len = taxno.length();
			if (!Pattern.matches("^[0-9a-zA-Z]+$", taxno)) {
				throw new KDBizException("请按要求填写\"税号\"。税号只能填写数字和字母。");
			}
			// Example: an 18-character alphanumeric value passes, while a 16-character value fails
			// here even though it passed the character check.
			if (len != 15 && len != 17 && len != 18 && len != 20) {
				throw new KDBizException("购买方纳税人识别号非15、17、18、20位，请确认税号是否正确");
			}
			QFilter qFilter = new QFilter("taxno", "=", taxno);
			baseDataFilter.and(qFilter);
			DynamicObject[] sameTaxNoTitles = BusinessDataServiceHelper.load("bdm_invice_title_strate", "", baseDataFilter.toArray());
			for (DynamicObject dynamicObject : sameTaxNoTitles) {
				// A title's own stored record matches its own tax number, so a record with the
				// same primary key is skipped; any other match is a duplicate.
				if (!dynamicObject.getPkValue().equals(invoiceTitle.getPkValue())) {
					throw new KDBizException(String.format("纳税人识别号[%s]已存在", taxno));
				}
			}
			// A company title keeps only the tax number, so its ID number is cleared.
			invoiceTitle.set("idcode","");
		}else{
			//根据身份证号验证
			String idCode = invoiceTitle.getString("idcode");
			// An empty ID number skips both the format check and the duplicate check.
			if(StringUtils.isEmpty(idCode)){
				return;
			}
			if(!RegexUtil.isIDCard(idCode)){
				throw new KDBizException("个人身份证号非15、18位，请确认身份证号是否正确");
			}
			QFilter qFilter = new QFilter("idcode", "=", idCode);
			baseDataFilter.and(qFilter);
			DynamicObject[] sameIdCodeTitles = BusinessDataServiceHelper.load("bdm_invice_title_strate", "", baseDataFilter.toArray());
			// The same duplicate rule as for the tax number, applied to the ID number.
			for (DynamicObject dynamicObject : sameIdCodeTitles) {
				if (!dynamicObject.getPkValue().equals(invoiceTitle.getPkValue())) {
					throw new KDBizException(String.format("身份证号[%s]已存在", idCode));
				}
			}
		}




    }
}

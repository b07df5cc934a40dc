/*
 * A form plugin for the goods-and-services edit page. It keeps the tax code, tax rate, privilege
 * flag and privilege type fields consistent with one another. It also limits the F7 pickers for
 * tax code and entry-row base unit, and fills entry rows from a chosen material. A filter
 * condition makes a round trip: on save the filter grid is serialized into "filter_tag", and after
 * binding it is read back into the grid. After the listeners are registered, beforeBindData sets
 * up the grid fields and afterBindData restores the filter and the combos. From then on,
 * propertyChanged sends each field change to its helper.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller.GoodsInfoUintController;

/**
 * 描述: 商品和服务详情页面
 */
public class GoodsInfoEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
	/**
	 * Key of the entry grid; getSelectRows uses it to find the row the pickers work on.
	 */
	public static final String ENTRYENTITY = "bdm_goods_info_item";
	public static final String MATERIAL_TYPE = "materialtype";
	public static final String SOURCE_TYPE = "sourcetype";
	@Override
    public void registerListener(EventObject e) {
		// All five keys get both listeners, but beforeF7Select acts only on "taxcode" and
		// "baseunit", and afterF7Select only on "baseunit".
		addBeforeAndAfterF7SelectListener("taxcode","material_no",MATERIAL_TYPE, "expenseitem", "baseunit");
	}
	
	private void addBeforeAndAfterF7SelectListener(String... keys) {
		for (String key : keys) {
			BasedataEdit basedataEdit = this.getView().getControl(key);
			// Keys with no matching control on the form are skipped instead of failing.
			if(null != basedataEdit) {
				basedataEdit.addBeforeF7SelectListener(this);
				basedataEdit.addAfterF7SelectListener(this);
			}			
		}
	}

    /**
     * 当前数据填充到模型对象之后触发的事件
     *
     * @param e 包含事件数据的事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化编码
        String goodsCode = (String)this.getModel().getValue("number");
        // Only a blank code is generated, so a record that already has a number keeps it; new ones
        // get "AGS" followed by GoodsInfoConstant.getID().
        if (StringUtils.isBlank(goodsCode)) {
            this.getModel().setValue("number","AGS" + GoodsInfoConstant.getID());
        }
    }
    /**
     * 加载数据之前触发的事件
     *
     * @param e 包含事件数据的事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
    	FilterGrid filterGrid=this.getView().getControl("filtercontrol");
    	List<String> fieldKeys=SchemeHelper.getFieldKeys();
    	// "materialtype.name" is taken out of the field list before the grid is built against
    	// "sim_original_bill", so that field is not offered as a filter column.
    	fieldKeys.remove("materialtype.name");
    	SchemeHelper.initializeFilterGrid(filterGrid,fieldKeys,"sim_original_bill");
    }
    @Override
    public void afterBindData(EventObject e) {
    	setFilterGrid();
    	DynamicObject goodsInfo = this.getModel().getDataEntity();
		// 初始化税率下拉框
    	setRate(goodsInfo.getDynamicObject("taxcode"), goodsInfo.get("privilegetype") + "");
    	// 初始化优惠政策类型下拉框
    	if (null != goodsInfo.getDynamicObject("taxcode")) {
    		TaxRateUtil.fillPrivilegeType(goodsInfo.getDynamicObject("taxcode").getString("vatspecialmanagement"), this.getControl("privilegetype"));
    	}
    	// The combo and value updates above change the model, so the dirty flag is cleared to keep
    	// simply opening a record from counting as an edit.
    	this.getModel().setDataChanged(false);
    }
    private  void  setFilterGrid(){
    	// "filter_tag" holds the JSON that beforeDoOperation writes on save; a blank value leaves
    	// the grid unset.
    	String filter = (String)this.getModel().getValue("filter_tag");
    	FilterCondition filterCondition =null;
    	if(StringUtils.isNotBlank(filter)){
    		filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
    	}
    	if (filterCondition!=null){
    		FilterGrid filterGrid=this.getView().getControl("filtercontrol");
    		filterGrid.SetValue(filterCondition);
    	}
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	FormOperate operate = (FormOperate) args.getSource();
        // Only the "save" operation copies the grid's filter into "filter_tag", before the save
        // runs, so that the condition is stored with the record.
        if (StringUtils.equalsIgnoreCase("save", operate.getOperateKey())) {
        	FilterGrid filterGrid=this.getView().getControl("filtercontrol");
            String filterStr = SchemeHelper.getFilterStr(filterGrid);
            this.getModel().setValue("filter_tag",filterStr);    
        }
    }
    
    @Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        // One list is shared, and each opener adds its own restriction before handing it to the
        // event.
        List<QFilter> list = Lists.newArrayList();
        if ("taxcode".equals(key)) {           
            openErTaxClassCode(list, evt);
        }
        
        if ("baseunit".equals(key)) {
        	//限定为物料的基本单位及其关联的计量单位
        	openErBaseUnit(list, evt);
        	
        }
	}
	
    private void openErTaxClassCode(List<QFilter> list, BeforeF7SelectEvent evt) {
        // The tax code picker only lists rows whose "sumitem" is "0".
        QFilter qFilter = new QFilter("sumitem", "=", "0");
        list.add(qFilter);
        evt.setCustomQFilters(list);
    }
    
    private void openErBaseUnit(List<QFilter> list, BeforeF7SelectEvent evt) {
    	// The first selected row of the entry grid is taken as the row whose unit is being picked.
    	int selectRow = getSelectRows()[0];
    	IDataModel model = getModel();
    	String sourceType = (String) model.getValue(SOURCE_TYPE, selectRow);
    	// Each of the three checks below shows a message and cancels the picker, so it never opens
    	// unrestricted.
    	if(!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(sourceType)) {
    		getView().showErrorNotification("计量单位仅提供物料使用");
            evt.setCancel(true);
    		return;
    	}
    	DynamicObject material = (DynamicObject) model.getValue("material_no", selectRow);
        if (null == material) {
        	getView().showErrorNotification("请先选择物料后操作");
            evt.setCancel(true);
        	return;
        }
        
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if(null == baseUnit) {
        	getView().showErrorNotification("该物料没有基本单位，不允许操作");
            evt.setCancel(true);
        	return;
        }
        List<Object> pks = Lists.newArrayListWithCapacity(list.size());
        // The allowed ids are the material's base unit plus every unit the controller links to
        // that material. For example, a base unit with two linked units gives a picker with three
        // entries.
        pks.add(baseUnit.getPkValue());
        DynamicObject[] units = GoodsInfoUintController.querySourceUnitByMater(material.getPkValue(), null);
        for (DynamicObject unit : units) {
        	pks.add( unit.getDynamicObject("measureunitid").getPkValue());
        }
        list.add(new QFilter("id","in" , pks));
        evt.setCustomQFilters(list);
    }
    
    private int[] getSelectRows() {
        EntryGrid grid = this.getControl(ENTRYENTITY);
        return grid.getSelectRows();
    }
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
        switch (name) {
            case "taxcode":  
            	ChangeData[] changeSet = e.getChangeSet();
                DynamicObject taxCode = (DynamicObject)changeSet[0].getNewValue();
                // Clearing the tax code leaves the privilege fields and the rate as they were.
                if (StringUtils.isBlank(taxCode)) {
                    return;
                }
                // 重置为无优惠
                this.getModel().setValue("privilegeflag", "0");
                this.getModel().setValue("privilegetype", ""); 
                // 默认不允许编辑优惠政策类型
                this.getView().setEnable(false, "privilegetype");
                if (StringUtils.isNotBlank(taxCode.getString("taxrate"))) {
                    // stripTrailingZeros drops padding, so a stored 0.130 is written as 0.13.
                    this.getModel().setValue("taxrate", taxCode.getBigDecimal("taxrate").stripTrailingZeros());
                }

                if (StringUtils.isNotBlank(taxCode.getString("vatspecialmanagement"))) {
                	TaxRateUtil.fillPrivilegeType(taxCode.getString("vatspecialmanagement"), this.getControl("privilegetype"));
                }
                // When the tax code number is in the oil code list, the header unit is checked
                // against the oil units.
                if(Arrays.asList(GoodsInfoConstant.getProductOilTaxCode()).contains(taxCode.getString("number"))) {
                	String unit = (String) this.getModel().getValue("unit");
                    // 若选择成品油编码-校验单位
                    isOil(unit);
                }
                break;
            case "privilegeflag":
                String flag = (String)e.getChangeSet()[0].getNewValue();
                if (flag.equals("0")) {
                    this.getModel().setValue("privilegetype", "");
                    Object taxRateCode = this.getModel().getValue("taxcode");
                    if (null != taxRateCode) {
                    	DynamicObject taxRateObj =  (DynamicObject)taxRateCode;
                        // When the rate strips to "0.1", TaxRate.TEN_PERCENT's value is used
                        // instead, so the value written matches the form used for the ten percent
                        // rate.
                        String taxRateStr = taxRateObj.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
                        if("0.1".equals(taxRateStr)){
                            // 10%税率取标准取值
                            taxRateStr = TaxRate.TEN_PERCENT.getRateValue();
                        }
                        this.getModel().setValue("taxrate", taxRateStr);
                    }
                    this.getView().setEnable(Boolean.FALSE, "privilegetype");
                } else {
                    // Any flag other than "0" goes to setPrivilegeType, which treats only "1" as
                    // having a privilege.
                    setPrivilegeType(flag);
                }
                break;
           
            case "taxrate":
                String rate = (String)e.getChangeSet()[0].getNewValue();
                if(StringUtils.isEmpty(rate)){
                    return;
                }
                // 税率为0%且无优惠 则设置为普通零税率
				if (BigDecimal.ZERO.compareTo(new BigDecimal(rate)) == 0) {
                    if("0".equals(this.getModel().getValue("privilegeflag"))){
                        ComboEdit comboEdit = this.getControl("privilegetype");
                        comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString("普通零税率"),"普通零税率")));
                        this.getModel().setValue("privilegetype", "普通零税率");
                        this.getView().setEnable(Boolean.FALSE, "privilegetype");
                    }
                } else {
					// A non-zero rate clears a leftover "普通零税率" so it cannot stay paired with a
					// taxed rate.
					if ("普通零税率".equals(this.getModel().getValue("privilegetype"))) {
						this.getModel().setValue("privilegetype", "");
					}
				}
                break;
            case "privilegetype":
                // Concatenation turns a cleared type into the text "null", which matches none of
                // the names setRate checks for.
                setRate((DynamicObject) this.getModel().getValue("taxcode"), e.getChangeSet()[0].getNewValue() + "");
                break;
            case "material_no":
                setItemViewByRestoreData(e.getChangeSet()[0]);
                break;
            case SOURCE_TYPE:
            	clearRelateField(e.getChangeSet()[0]);
            	break;
            default:
                break;
        }
        	
	}
    
    /**
     * 根据优惠政策类型设置税率下拉框
     *
     * @param taxcode            税收分类编码
     * @param privilegeType      优惠政策名称
     */
    private void setRate(DynamicObject taxcode, String privilegeType) {
        // Without a tax code the rate combo is left as it is.
        if (taxcode == null) {
            return;
        }
        Set<String> taxRateSet = TaxRateUtil.setRate(privilegeType);
        BigDecimal taxCodeRate = taxcode.getBigDecimal("taxrate");
        // The code's own rate is added as a percent option unless the policy is exempt,
        // non-taxable or "普通零税率", or the rate is zero.
        if (taxCodeRate != null && !privilegeType.equals("免税") && !privilegeType.equals("不征税") && !privilegeType.equals("普通零税率") && taxCodeRate.compareTo(BigDecimal.ZERO) != 0) {
            taxRateSet.add(TaxRateUtil.convertPercentTaxRate(taxCodeRate.stripTrailingZeros().toPlainString()));
        }
        // Blanks are dropped, and options are sorted numerically on the text without its last
        // character, so "3%" gives 3.0 and comes before "13%". Plain text ordering would put "13%"
        // first.
        List<String> list = taxRateSet.stream().filter(StringUtils::isNotBlank).sorted(Comparator.comparing(s -> Double.parseDouble(s.substring(0, s.length() - 1)))).collect(Collectors.toList());
        List<ComboItem> items = new ArrayList<>(list.size());
        list.forEach((o) -> {
            // Each option shows the percent text, while its stored value is the decimal form from
            // percent2Point.
            items.add(new ComboItem(new LocaleString(TaxRateUtil.convertPercentTaxRate(o)), TaxRateUtil.percent2Point(o)));
        });
        ComboEdit comboEdit = this.getControl("taxrate");
        comboEdit.setComboItems(items);
        // After the options are rebuilt, the policy's default rate is applied. The lock check
        // below reads the type from the model rather than the argument.
        this.setTaxRateValueByPrivilegetype(privilegeType);
		if (String.valueOf(this.getModel().getValue("privilegetype")).contains("简易征收")) {
			// Simple-levy types lock the rate, since the rate comes from the policy name.
			this.getView().setEnable(Boolean.FALSE, "taxrate");
		} else {
			this.getView().setEnable(Boolean.TRUE, "taxrate");
		}
    }

    /**
     * 方法描述：验证单位是否为成品油（升/吨）
     *
     * @param unit 单位信息
     */
    protected void isOil(String unit) {
        List<String> unitArrays = Arrays.asList(GoodsInfoConstant.getOilUnit());
        // 是否为成品油单位（吨/升）
        if (!unitArrays.contains(unit)) {
            // Only a tip is shown; the unit is not changed and nothing is blocked.
            this.getView().showTipNotification("请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！", 2000);
        }
    }
	
	/**
	 * 根据税收优惠政策类型，确定默认税率
	 * @param s 税收优惠政策类型
	 */
	private boolean setTaxRateValueByPrivilegetype(String s) {
		// 税收优惠政策类型
		if (s.contains("简易征收")) {
			// Writing the type back lets setJAJZ select the first simple-levy entry found in the
			// tax code's text.
			this.getModel().setValue("privilegetype", s);
			// 税收征收率固定值进行业务处理
			if(s.contains("简易征收减按")){// 简易征收减按1.5%征收
				// Parses the rate out of the policy name. For example "按3%简易征收" loses "按" and then
				// "%简易征收", leaving "3", which the division below turns into "0.03". The reduced-rate wording
				// is fixed at 1.5, giving "0.015".
				s = "1.5";
			}else{
				s = s.replace("按","");
				s = s.replace("%简易征收", "");
			}
			// Only a numeric leftover sets a rate. The method still returns true when the text is
			// not numeric, so setJAJZ stops searching at that entry either way.
			if(BigDecimalUtil.isNumber(s)) {
				// Division by 100 is exact here, for example 1.5 becomes 0.015 and 3 becomes 0.03.
				String rateValue = new BigDecimal(s).divide(new BigDecimal("100")).toPlainString();
				this.getModel().setValue("taxrate", rateValue);
			}
			return true;
		} else if ("免税".equals(s)
				|| "不征税".equals(s)) {
			// Exempt and non-taxable types set the rate to "0" but return false, so setJAJZ keeps
			// looking for a simple-levy entry.
			this.getModel().setValue("taxrate", "0");
		}
		return false;
	}
	
	/**
	 * 选择优惠政策
	 * @param privilegeFlag 是否享受优惠
	 */
	private void setPrivilegeType(String privilegeFlag) {
		// 有优惠
		if ("1".equals(privilegeFlag)) {
			// Flag "1" enables the type. Its options come from the tax code's special management
			// text, and the type falls back to the default items when that text is absent.
			this.getView().setEnable(Boolean.TRUE, "privilegetype");
			DynamicObject taxCode = (DynamicObject) this.getModel().getValue("taxcode");
			if (null != taxCode && !StringUtils.isBlank(taxCode.getString("vatspecialmanagement"))) {
				String zzstsgl = taxCode.getString("vatspecialmanagement");
				TaxRateUtil.fillPrivilegeType(zzstsgl, this.getControl("privilegetype"));
				this.setJAJZ(zzstsgl);
			} else {
				ComboEdit comboEdit = this.getControl("privilegetype");
				comboEdit.setComboItems(ComboEditUtil.setDefaultComboItems(comboEdit));
			}
		} else {
			// Any other flag disables the type. A zero rate forces "普通零税率" so the type is never
			// empty; otherwise the type is cleared.
			String taxRate = (String) this.getModel().getValue("taxrate");
			// 税率为0% 则设置为普通零税率并不能为空
			if (StringUtils.isNotBlank(taxRate) && BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
				ComboEdit comboEdit = this.getControl("privilegetype");
				comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString("普通零税率"),"普通零税率")));
				this.getModel().setValue("privilegetype", "普通零税率");
			} else {
				this.getModel().setValue("privilegetype", "");
			}
			//不享受优惠 此时给优惠政策赋值，不让其为空 保存校验不过
			this.getView().setEnable(Boolean.FALSE, "privilegetype");
		}
	}
	
	/**
	 * 解析增值税特殊管理中的简易征收信息，设置优惠政策类型及税率
	 * @param zzstsgl
	 */
	private void setJAJZ(String zzstsgl) {
		// Text that is blank or has no "简易征收" leaves the type and rate alone.
		if (!StringUtils.isNotBlank(zzstsgl)||!zzstsgl.contains("简易征收")) {
			return;
		}
		// Entries are split on "、" and tried in order. For "免税、按3%简易征收", "免税" first sets the rate
		// to "0" and returns false. "按3%简易征收" then sets the type and a rate of 0.03, and the loop
		// stops.
		String[] arr = zzstsgl.split("、");
		for (String s : arr) {
			if (setTaxRateValueByPrivilegetype(s)) {
				break;
			}
		}
	}
	
	@Override
	public void afterF7Select(AfterF7SelectEvent event) {
		final Control control = (Control) event.getSource();
        final String key = control.getKey();
        if ("baseunit".equals(key)) {
			// The chosen unit is applied by the controller to the first selected entry row, the
			// same row that beforeF7Select restricted.
			GoodsInfoUintController.setSelectBasisUint(this, event, getSelectRows()[0]);
        }
	}
	
	/**
	 * 根据所选物料设置明细行数据
	 */
	private void setItemViewByRestoreData(ChangeData changeData) {
		DynamicObject material = (DynamicObject) changeData.getNewValue();
		int rowIndex = changeData.getRowIndex();
		IDataModel model = this.getModel();
		// A cleared material blanks the row's name, model, unit and ratio, and leaves its source
		// type unchanged.
		if(material == null) {
			model.setValue("material_name", "", rowIndex);
			model.setValue("material_modelnum", "", rowIndex);
			model.setValue("baseunit", null, rowIndex);
			model.setValue("modelnum_rate", "", rowIndex);
			return;
		}
		// The source type is set before the other fields. If its change handler clears the related
		// fields, the values written after it are not lost.
		model.setValue(SOURCE_TYPE, GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode(), rowIndex);
		model.setValue("material_name", material.getString("name"), rowIndex);
		model.setValue("material_modelnum", material.getString("modelnum"), rowIndex);
		model.setValue("baseunit", material.get("baseunit"), rowIndex);
		// The ratio starts at "1", because the base unit is the material's own.
		model.setValue("modelnum_rate", "1", rowIndex);	
		
		DynamicObjectCollection items = getModel().getEntryEntity(ENTRYENTITY);
		// Only while the entry has exactly one row does the material also fill the header. The
		// name is filled only if it is blank, while specifications and unit are always
		// overwritten.
		if(items.getRowCount() == 1) {
			OrmLocaleValue goodsName = (OrmLocaleValue)this.getModel().getValue("name");
			if(goodsName == null ||StringUtils.isBlank(goodsName.toString())) {
				model.setValue("name", material.getString("name"));
			}
			model.setValue("specifications", material.getString("modelnum"));
			model.setValue("unit", material.getString("baseunit.name"));

		}
	}
	
	private void clearRelateField(ChangeData changeData) {
		String sourceType = (String) changeData.getNewValue();
		IDataModel model = this.getModel();
		// Switching a row to the material source type clears its name and model fields; other
		// source types leave the row untouched.
		if(GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(sourceType)) {
			int rowIndex = changeData.getRowIndex();
			model.setValue("material_name", "", rowIndex);
			model.setValue("modelnum_code", "", rowIndex);
			model.setValue("modelnum_unit","", rowIndex);
			model.setValue("modelnum_rate","", rowIndex);
		}
	}
}

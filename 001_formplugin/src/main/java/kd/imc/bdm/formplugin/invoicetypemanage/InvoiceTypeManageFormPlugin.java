/*
 * Configures a filter grid over sim_original_bill fields and stores the condition the user builds
 * in the filter_tag field. beforeBindData binds the grid to that entity. afterBindData trims the
 * offered columns to an allowed list and reloads any saved condition. On save, beforeDoOperation
 * serializes the grid back into filter_tag, so the condition round-trips through that one field.
 */
package kd.imc.bdm.formplugin.invoicetypemanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class InvoiceTypeManageFormPlugin extends AbstractFormPlugin {

	/**
	 * Field names the grid may offer; afterBindData appends configured extra names to this
	 * per-instance list.
	 */
	private List<String> filterList = new ArrayList<>(Arrays.asList("buyername","buyertaxno","invoiceamount",
			"jqbh"));

	private static final String filterAp = "filtergridap";

	@Override
	public void beforeBindData(EventObject e) {
		FilterGrid filterGrid = this.getView().getControl(filterAp);
		filterGrid.setEntityNumber("sim_original_bill");
	}

	@Override
	public void afterBindData(EventObject e) {
		FilterGrid filterGrid = this.getView().getControl(filterAp);
		try {
			// Extra names come as a comma-separated config value. If reading it fails, the
			// exception is swallowed and only the four base fields remain.
			String extFilterField = ImcConfigUtil.getValue(CacheKeyEnum.BDM_INVOICE_TYPE_MANAGE_FIELD);
			if (StringUtils.isNotBlank(extFilterField)) {
				filterList.addAll(Arrays.asList(extFilterField.split(",")));
			}
		} catch (Exception ignored) {
		}

		List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
		Map<String, Object> buyerTaxNoField = null;
		for (Iterator<Map<String, Object>> iterator = fieldColumns.iterator(); iterator.hasNext(); ) {
			Map<String, Object> fieldColumn = iterator.next();
			String fieldName = (String) fieldColumn.get("fieldName");
			// Columns not in the allowed list are removed through the iterator itself, so the list
			// can be changed while it is being walked.
			if (!filterList.contains(fieldName)) {
				iterator.remove();
				continue;
			}
			if ("buyertaxno".equals(fieldName)) {
				fieldColumn.put("fieldCaption", "购方税号");
				buyerTaxNoField = fieldColumn;
			}
		}
		if (buyerTaxNoField != null) {
			Map<String, Object> finalBuyerTaxNoField = buyerTaxNoField;
			// The jqbh column becomes a free-text field. It copies the compare settings from the
			// buyer tax number column and drops its items. This happens only when buyertaxno
			// survived the trimming.
			fieldColumns.stream().filter(fieldColumn -> "jqbh".equals(fieldColumn.get("fieldName"))).findFirst()
					.ifPresent(jqbhColumn -> {
						jqbhColumn.put("type", "text");
						jqbhColumn.put("compareGroupID", finalBuyerTaxNoField.get("compareGroupID"));
						jqbhColumn.put("compareTypes", finalBuyerTaxNoField.get("compareTypes"));
						jqbhColumn.put("entityId", finalBuyerTaxNoField.get("entityId"));
						jqbhColumn.put("fieldType", finalBuyerTaxNoField.get("fieldType"));
						jqbhColumn.remove("items");
					});
		}
		filterGrid.setFilterColumns(fieldColumns);
		// A condition saved earlier by beforeDoOperation is parsed back from JSON and shown in the
		// grid.
		String filterStr = (String) this.getModel().getValue("filter_tag");
		if (StringUtils.isNotBlank(filterStr)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the save operation writes the grid condition into filter_tag; other operations
		// leave the field unchanged.
		if (StringUtils.equalsIgnoreCase("save", ((FormOperate) args.getSource()).getOperateKey())) {
			FilterGrid filterGrid = this.getView().getControl(filterAp);
			String filterStr = SchemeHelper.getFilterStr(filterGrid);
			this.getModel().setValue("filter_tag", filterStr);
		}
	}
}

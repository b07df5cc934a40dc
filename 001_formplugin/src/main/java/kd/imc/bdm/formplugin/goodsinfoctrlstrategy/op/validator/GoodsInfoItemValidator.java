/*
 * Rejects a goods info bill on submit when its entry rows repeat each other, or when another saved
 * bill of the same org and priority already has a matching row. validate calls checkItems per
 * entity and turns the KDBizException it raises into that entity's error message. checkItems first
 * runs checkRestoreRow for duplicates and bad conversion rates inside the bill. Then, in batches
 * of 200 rows, it uses getItemFilterAndSetMessages to build an OR filter and a message per row,
 * loads matching bdm_goods_info bills, and lets showErrorTip list the clashing rows and throw. The
 * get*Filter helpers and setModelNumFilter build the per-source-type conditions.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.formplugin.goodsinfo.message.GoodsInfoItemMessage;

/**
 * 提交
 */
public class GoodsInfoItemValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(GoodsInfoItemValidator.class);


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject goodsInfo = dataEntity.getDataEntity();
            try {
                checkItems(goodsInfo);
            } catch (KDBizException exception) {
                addErrorMessage(dataEntity, ResManager.loadKDString(exception.getMessage(), "GoodsInfoItemValidator_0", "imc-bdm-formplugin"));
            }
        }
    }

    /**
     * 检查商品行数据
     *
     * @param goodsInfo
     */
    private void checkItems(DynamicObject goodsInfo) {
        DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
        //数据为空校验
        if (CollectionUtils.isEmpty(items)) {
            // A bill without entry rows passes with no further checks.
            return;
        }
        //序列回填数据校验
        checkRestoreRow(items);
        long id = goodsInfo.getLong("id");
        Long priority = goodsInfo.getLong("priority");
        //重复校验，每批最多200行
        int loopTime = items.size() / 200 + (items.size() % 200 > 0 ? 1 : 0);
        for (int i = 0; i < loopTime; i++) {
            // 列表展示用的数据
            List<GoodsInfoItemMessage> messageList = Lists.newArrayListWithExpectedSize(items.size());
            // 获取查询条件
            QFilter itemFilter = getItemFilterAndSetMessages(items, messageList, i);
            QFilter filter = new QFilter("org", QCP.equals, DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.get("org")));
            //优先级
            filter.and("priority", QCP.equals, priority);
            // 大于0，是更新数据，需要排除自己
            if (id != 0) {
                filter.and("id", QCP.not_equals, id);
            }
            // The row conditions form one OR group that is ANDed onto org, priority and id, so a
            // clash needs the same org and the same priority.
            filter.and(itemFilter);
            String selectProperties = "id,bdm_goods_info_item.sourcetype,bdm_goods_info_item.material_name,bdm_goods_info_item.materialtype,bdm_goods_info_item.material_no,bdm_goods_info_item.material_modelnum,bdm_goods_info_item.modelnum_code,bdm_goods_info_item.expenseitem";
            // Loads only the entry fields that showErrorTip reads to rebuild messages.
            DynamicObject[] infos = BusinessDataServiceHelper.load("bdm_goods_info", selectProperties, filter.toArray());
            // 如果存在，则提示
            if (infos.length > 0) {
                // showErrorTip always throws, so the first batch with a clash ends the check and
                // later batches are not queried.
                showErrorTip(messageList, infos);
            }
        }
    }

    /**
     * 展示错误提示
     *
     * @param messageList
     * @param infos
     */
    private void showErrorTip(List<GoodsInfoItemMessage> messageList, DynamicObject[] infos) {
        // messageSet gets a message for every stored row of the clashing bills, built the same way
        // getItemFilterAndSetMessages builds them for this bill's rows, so membership by
        // GoodsInfoItemMessage's equals and hashCode marks the rows that clash.
        Set<GoodsInfoItemMessage> messageSet = Sets.newHashSet();
        StringBuilder sb = new StringBuilder();

        for (DynamicObject info : infos) {
            //1.0 回填编码 生成唯一表示
            DynamicObjectCollection infoItems = info.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject infoItem : infoItems) {
                // A stored row with a blank sourcetype is treated as a material row.
                if (GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(infoItem.getString("sourcetype")) || StringUtils.isBlank(infoItem.getString("sourcetype"))) {
                    messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("material_name"), infoItem.getString("material_modelnum")));
                } else if (GoodsInfoConstant.SourceTypeEnum.MATERIAL_TYPE.getCode().equals(infoItem.getString("sourcetype"))) {
                    messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getDynamicObject("materialtype").getString("name")));
                } else if (GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode().equals(infoItem.getString("sourcetype"))) {
                    messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("material_name"), infoItem.getString("material_modelnum")));
                    String modelCode = infoItem.getString("modelnum_code");
                    if (StringUtils.isNotBlank(modelCode)) {
                        // A goods-name row with a modelnum_code also adds a code-only message,
                        // matching the code-only message built for this bill's rows.
                        messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), "", "", modelCode));
                    }
                } else if (GoodsInfoConstant.SourceTypeEnum.EXPENSE_ITEM.getCode().equals(infoItem.getString("sourcetype"))) {
                    messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("expenseitem.name")));
                }
            }
        }

        //2.0 生成message列表
        for (int i = 0; i < messageList.size(); i++) {
            GoodsInfoItemMessage message = messageList.get(i);
            String name = message.getName();
            String type = GoodsInfoConstant.SourceTypeEnum.getValueByCode(message.getSourceType()).getValue();
            String modelUnit = message.getModelUnit();
            String modelCode = message.getModelCode();


            // Only rows of this batch found among the stored ones are listed, joined by a
            // full-width comma; a row with a modelnum_code is shown by its code, any other as the
            // source-type label and name, each followed by its model when set.
            if (messageSet.contains(message)) {
                if (sb.length() > 0) {
                    sb.append('，');
                }
                if (StringUtils.isNotBlank(modelCode)) {
                    sb.append("商品编码:").append(modelCode);
                } else {
                    sb.append(type).append(':').append(name);
                }
                if (StringUtils.isNotBlank(modelUnit)) {
                    sb.append(",规格型号:").append(modelUnit);
                }
                LOGGER.info(message.toString());
            }
        }

        // The text is built even if no message matched, which leaves the quoted list empty; the
        // bill is rejected either way because a matching bill was found.
        throw new KDBizException(String.format("\"%s\"优先级已存在，请修改后重新提交。", sb));
    }

    /**
     * 回填数据时对已选择的行的校验，包括重复校验
     */
    private void checkRestoreRow(List<DynamicObject> items) {
        //重复校验Set
        Set<GoodsInfoItemMessage> messagesSet = Sets.newHashSetWithExpectedSize(items.size());

        // Rows are checked in order, and the first failure throws and ends the bill's check.
        for (DynamicObject item : items) {
            //重复校验公共数据
            GoodsInfoConstant.SourceTypeEnum sourceType = GoodsInfoConstant.SourceTypeEnum.getValueByCode(item.getString("sourcetype"));
            String modelnumRate = item.getString("modelnum_rate");
            // A non-blank rate must parse as a number and pass BigDecimalUtil.lessZero; the inner
            // throw is caught by the catch-all and rethrown, so a parse failure such as "abc" and
            // a negative rate give the same message.
            if (StringUtils.isNotBlank(modelnumRate)) {
                try {
                    BigDecimal bigDecimal = new BigDecimal(modelnumRate);
                    if (BigDecimalUtil.lessZero(bigDecimal)) {
                        throw new KDBizException("单位转换率：只填填写正数数字");
                    }
                } catch (Exception e) {
                    throw new KDBizException("单位转换率：只填填写正数数字");
                }
            }

            // MATERIAL rows match no case here and take no duplicate check in this method.
            switch (sourceType) {
                case MATERIAL_TYPE:
                    //物料分类类型重复信息规则：物料分类的名称+物料分类的编码
                    String materialTypeName = item.getString("materialtype.name") + ":" + item.getString("materialtype.number");
                    GoodsInfoItemMessage materialTypeMessage = new GoodsInfoItemMessage(item.getString("sourcetype"), materialTypeName);
                    if (messagesSet.contains(materialTypeMessage)) {
                        throw new KDBizException(String.format("物料分类:%s 已重复", materialTypeMessage.getName()));
                    } else {
                        messagesSet.add(materialTypeMessage);
                    }
                    break;
                case GOODS_NAME:
                    //商品类型重复信息规则：商品的名称+规格型号
                    GoodsInfoItemMessage goodsNameMessage = new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum"));
                    if (messagesSet.contains(goodsNameMessage)) {
                        StringBuilder tip = new StringBuilder("商品名称:");
                        tip.append(goodsNameMessage.getName());
                        appendModelUnit(goodsNameMessage.getModelUnit(), tip);
                        tip.append(" 已重复");
                        throw new KDBizException(tip.toString());
                    } else {
                        // Name plus model is recorded first, then modelnum_code is checked as its
                        // own code-only key, so two goods rows with different names but the same
                        // code also count as duplicates.
                        messagesSet.add(goodsNameMessage);
                        //商家编码信息外加
                        String modelnumCode = item.getString("modelnum_code");
                        if (StringUtils.isNotBlank(modelnumCode)) {
                            goodsNameMessage = new GoodsInfoItemMessage(item.getString("sourcetype"), "", "", modelnumCode);
                            if (messagesSet.contains(goodsNameMessage)) {
                                StringBuilder tip = new StringBuilder("商品编码:");
                                tip.append(goodsNameMessage.getModelCode());
                                tip.append(" 已重复");
                                throw new KDBizException(tip.toString());
                            } else {
                                messagesSet.add(goodsNameMessage);
                            }
                        }

                    }
                    break;
                case EXPENSE_ITEM:
                    //费用项目重复信息规则：费用项目的编码+名称
                    String name = item.getString("expenseitem.number") + "_" + item.getString("expenseitem.name");
                    GoodsInfoItemMessage expenseItemMessage = new GoodsInfoItemMessage(item.getString("sourcetype"), name);
                    if (messagesSet.contains(expenseItemMessage)) {
                        StringBuilder tip = new StringBuilder("费用项目:");
                        tip.append(expenseItemMessage.getName());
                        tip.append(" 已重复");
                        throw new KDBizException(tip.toString());
                    } else {
                        messagesSet.add(expenseItemMessage);
                    }
                // EXPENSE_ITEM has no break and falls into default, which only breaks.
                default:
                    break;

            }
        }

    }

    /**
     * Adds the model to a duplicate-name message only when it is set.
     */
    private void appendModelUnit(String modelUnit, StringBuilder tip) {
        if (StringUtils.isNotBlank(modelUnit)) {
            tip.append(",规格型号:").append(modelUnit);
        }
    }

    /**
     * 获取查询条件，同时设置错误信息列表
     *
     * @param items
     * @param messageList
     * @return
     */
    private QFilter getItemFilterAndSetMessages(List<DynamicObject> items, List<GoodsInfoItemMessage> messageList, int seq) {
        List<Long> materialTypePks = Lists.newArrayListWithCapacity(items.size());
        QFilter materialFilter = null;
        QFilter goodsNameFilter = null;
        QFilter modelCodeFilter = null;
        QFilter expenseFilter = null;
        // itemFilter starts as an id = null condition that each per-type group is ORed onto,
        // giving one disjunction that the caller ANDs with org and priority.
        QFilter itemFilter = new QFilter("id", QCP.equals, null);

        // seq selects the window: batch 2 starts at row 400 and stops after 200 rows or at the end
        // of the list.
        int start = 200 * seq;

        int count = 0;

        for (int i = start; i < items.size(); i++) {
            //添加查询条件
            DynamicObject item = items.get(i);

            // The check comes before count++, so exactly 200 rows are taken and the loop breaks on
            // the 201st.
            if (count >= 200) {
                LOGGER.info("getItemFilterAndSetMessages:" + seq);
                break;
            }

            count++;

            //业务判断
            String sourceTypeCode = item.getString("sourcetype");
            GoodsInfoConstant.SourceTypeEnum sourceTypeEnum = GoodsInfoConstant.SourceTypeEnum.getValueByCode(sourceTypeCode);
            // Rows whose type matches none of the cases add neither a condition nor a message.
            switch (sourceTypeEnum) {
                case MATERIAL:
                    // A row missing its required field throws, which rejects the bill before this
                    // batch is queried.
                    if (StringUtils.isBlank(item.get("material_no"))) {
                        throw new KDBizException("来源类型为\"物料\"时，物料不能为空");
                    }
                    materialFilter = getMaterialFilter(materialFilter, item);
                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum")));
                    break;
                case MATERIAL_TYPE:
                    // Category rows are collected as ids and become a single IN condition after
                    // the loop.
                    if (!Objects.isNull(item.get("materialtype")) && !StringUtils.isBlank(item.get("sourcetype"))) {
                        materialTypePks.add((Long.parseLong(String.valueOf(item.getDynamicObject("materialtype").getPkValue()))));
                        messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getDynamicObject("materialtype").getString("name")));
                    } else {
                        throw new KDBizException("来源类型为\"物料分类\"时’，物料分类不能为空");
                    }

                    break;
                case GOODS_NAME:
                    if (!Objects.isNull(item.get("material_name")) && !StringUtils.isBlank(item.get("material_name"))) {
                        goodsNameFilter = getGoodsNameFilter(goodsNameFilter, item);
                        messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum")));
                        // A goods-name row adds a name condition and, when modelnum_code is set, a
                        // second code condition plus a code-only message.
                        if (StringUtils.isNotBlank(item.get("modelnum_code"))) {
                            modelCodeFilter = getModelCodeFilter(modelCodeFilter, item);
                            messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), "", "", item.getString("modelnum_code")));
                        }
                    } else {
                        throw new KDBizException("来源类型为\"商品\"时,商品名称不能为空");
                    }
                    break;
                case EXPENSE_ITEM:
                    if (!Objects.isNull(item.get("expenseitem")) && !StringUtils.isBlank(item.get("expenseitem"))) {
                        expenseFilter = getExpenseFilter(expenseFilter, item);
                        messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("expenseitem.name")));
                    } else {
                        throw new KDBizException("来源类型为\"费用项目\"时,费用项目不能为空");
                    }
                    break;
            }
        }
        if (materialFilter != null) {
            itemFilter.or(materialFilter);
        }
        if (!CollectionUtils.isEmpty(materialTypePks)) {
            // Unlike the other groups, this IN condition carries no sourcetype clause.
            QFilter materialTypeFilter = new QFilter("bdm_goods_info_item.materialtype", QCP.in, materialTypePks);
            itemFilter.or(materialTypeFilter);
        }
        if (null != goodsNameFilter) {
            itemFilter.or(goodsNameFilter);
            // modelCodeFilter is only set together with goodsNameFilter, so checking it inside
            // this branch covers every case where it exists.
            if (modelCodeFilter != null) {
                itemFilter.or(modelCodeFilter);
            }
        }
        if (null != expenseFilter) {
            itemFilter.or(expenseFilter);
        }

        return itemFilter;
    }

    /**
     * Each material row yields material_no id AND sourcetype MATERIAL, plus the model when set;
     * later rows are ORed onto the first, so two rows give (A) OR (B).
     */
    private QFilter getMaterialFilter(QFilter materialFilter, DynamicObject item) {
        if (null == materialFilter) {
            materialFilter = new QFilter("bdm_goods_info_item.material_no", QCP.equals, item.getDynamicObject("material_no").getLong("id"));
            materialFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode());
            setModelNumFilter(item, materialFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.material_no", QCP.equals, item.getDynamicObject("material_no").getLong("id"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode());
            setModelNumFilter(item, qFilter);
            materialFilter.or(qFilter);
        }
        return materialFilter;
    }

    /**
     * Follows the same pattern as getMaterialFilter, keyed on the goods name under the GOODS_NAME
     * source type.
     */
    private QFilter getGoodsNameFilter(QFilter goodsNameFilter, DynamicObject item) {
        if (null == goodsNameFilter) {
            goodsNameFilter = new QFilter("bdm_goods_info_item.material_name", QCP.equals, item.get("material_name"));
            goodsNameFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, goodsNameFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.material_name", QCP.equals, item.get("material_name"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, qFilter);
            goodsNameFilter.or(qFilter);
        }
        return goodsNameFilter;
    }

    /**
     * Matches the code under the GOODS_NAME source type and also narrows by the row's model when
     * it has one.
     */
    private QFilter getModelCodeFilter(QFilter modelCodeFilter, DynamicObject item) {
        if (null == modelCodeFilter) {
            modelCodeFilter = new QFilter("bdm_goods_info_item.modelnum_code", QCP.equals, item.get("modelnum_code"));
            modelCodeFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, modelCodeFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.modelnum_code", QCP.equals, item.get("modelnum_code"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, qFilter);
            modelCodeFilter.or(qFilter);
        }
        return modelCodeFilter;
    }


    /**
     * Unlike the material and goods filters, the expense condition is not narrowed by model.
     */
    private QFilter getExpenseFilter(QFilter expenseFilter, DynamicObject item) {
        if (null == expenseFilter) {
            expenseFilter = new QFilter("bdm_goods_info_item.expenseitem", QCP.equals, item.getDynamicObject("expenseitem").getLong("id"));
            expenseFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.EXPENSE_ITEM.getCode());
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.expenseitem", QCP.equals, item.getDynamicObject("expenseitem").getLong("id"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.EXPENSE_ITEM.getCode());
            expenseFilter.or(qFilter);
        }
        return expenseFilter;
    }


    /**
     * A blank model adds no clause, so the row then matches stored rows whatever their model.
     */
    private void setModelNumFilter(DynamicObject item, QFilter qFilter) {
        String modelNum = item.getString("material_modelnum");
        if (StringUtils.isNotBlank(modelNum)) {
            qFilter.and("bdm_goods_info_item.material_modelnum", QCP.equals, modelNum);
        }
    }

}

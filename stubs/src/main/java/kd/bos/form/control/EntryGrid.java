// Stand-in for the host platform's entry grid: the entry rows of the model and the selected rows.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<Integer, String[]> hiddenOperateItems = new HashMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void hideOperateItems(String operationColumnKey, int rowIndex, java.util.List<String> itemKeys) {
        hiddenOperateItems.merge(rowIndex, itemKeys.toArray(new String[0]), (a, b) -> java.util.stream.Stream
                .concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).distinct().toArray(String[]::new));
    }

    /** The operation items hidden in a row (stand-in's reading). */
    public String[] getHiddenOperateItems(int rowIndex) {
        return hiddenOperateItems.get(rowIndex);
    }

    /** The grid's rows. */
    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        public EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}

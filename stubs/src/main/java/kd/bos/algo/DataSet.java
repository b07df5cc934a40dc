// Stand-in for the host platform's data set: rows in memory, read once, with the group-by sum the
// callers use.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(fields);
    }

    /**
     * Does nothing here, unlike the platform's data set, whose close releases the resources it
     * holds.
     */
    @Override
    public void close() {
    }

    /** Groups the rows by the given fields; an empty input gives no group. */
    public class GroupbyDataSet {
        private final String[] fields;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                List<Object> key = new ArrayList<>();
                Arrays.stream(fields).forEach(f -> key.add(row.get(f)));
                DynamicObject group = groups.computeIfAbsent(key, k -> {
                    DynamicObject g = new DynamicObject();
                    Arrays.stream(fields).forEach(f -> g.set(f, row.get(f)));
                    sums.forEach(f -> g.set(f, BigDecimal.ZERO));
                    return g;
                });
                for (String f : sums) {
                    Object value = row.get(f);
                    if (value != null) {
                        group.set(f, group.getBigDecimal(f).add(new BigDecimal(value.toString())));
                    }
                }
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }
}

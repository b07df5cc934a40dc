// Stand-in for the host platform's direct database access: queryDataSet runs the given SQL as
// written in an embedded H2 database, into which the rows of every entity the SQL names (table
// t_<entity>, column f<property>, header properties) are copied first.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import stub.host.EntityType;
import stub.host.Schema;
import stub.host.Store;

public class DB {

    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_(\\w+)");

    /**
     * The algoKey and dbRoute arguments are ignored here, unlike the platform, which runs the SQL
     * on the database that the route names. Each call instead opens a new in-memory H2 database
     * that holds only the t_ tables this SQL mentions.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            Set<String> entities = new LinkedHashSet<>();
            Matcher matcher = TABLE.matcher(sql);
            while (matcher.find()) {
                entities.add(matcher.group(1).toLowerCase());
            }
            for (String entity : entities) {
                if (Schema.hasEntity(entity)) {
                    copy(connection, entity);
                }
            }
            List<DynamicObject> rows = new ArrayList<>();
            try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    DynamicObject row = new DynamicObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.set(meta.getColumnLabel(i).toLowerCase(), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void copy(Connection connection, String entity) throws SQLException {
        EntityType type = Schema.entity(entity);
        List<EntityType.Prop> props = new ArrayList<>();
        StringBuilder create = new StringBuilder("create table if not exists t_" + entity + " (fid bigint");
        for (EntityType.Prop prop : type.props.values()) {
            String column = column(prop);
            if (column != null) {
                props.add(prop);
                create.append(", f").append(prop.name).append(' ').append(column);
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.append(')').toString());
        }
        String insert = "insert into t_" + entity + " values (?" + ", ?".repeat(props.size()) + ")";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (DynamicObject obj : Store.loadAll(entity)) {
                statement.setObject(1, obj.getPkValue());
                for (int i = 0; i < props.size(); i++) {
                    EntityType.Prop prop = props.get(i);
                    // a reference is its stored id, whether or not the referenced row exists
                    Object value = "ref".equals(prop.kind) ? obj.rawValues().get(prop.name) : obj.get(prop.name);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof Date) {
                        value = new Timestamp(((Date) value).getTime());
                    } else if (value != null && !(value instanceof Number) && !(value instanceof Boolean)) {
                        value = value.toString();
                    }
                    statement.setObject(i + 2, value);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static String column(EntityType.Prop prop) {
        switch (prop.kind) {
            case "text":
            case "locale":
                return "varchar";
            case "int":
            case "long":
            case "ref":
                return "bigint";
            case "decimal":
                return "decimal(38,10)";
            case "bool":
                return "boolean";
            case "date":
                return "timestamp";
            default:
                return null;
        }
    }
}

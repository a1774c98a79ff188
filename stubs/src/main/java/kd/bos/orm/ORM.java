// Stand-in for the platform class: the ORM on the stand-in's one database: select lists and filters become SQL with joins; DynamicObject trees load, save and delete with their entries.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

/**
 * Select items: {@code prop}; {@code ref.prop}, a join to the referenced entity ({@code ref} and
 * {@code ref.id} read the reference's own column); {@code entry.prop} and {@code entry.sub.prop},
 * joins that give one row per entry row. An item may be followed by a space and an alias, which
 * names its column; else the item text does. Filters and order-by take the same paths; in a filter,
 * an entry that no select item joins becomes an exists subquery, so a header matches when any of
 * its entry rows does.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return ORMUtil.toDynamicObjectCollection(dataSet.iterator(), dataSet.getRowMeta(), "PlainObject");
    }

    /** The select items of the entity's rows that pass every filter; top <= 0 means all rows. */
    public DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query query = new Query(EntityMetadataCache.getDataEntityType(entity).getMeta());
        List<String> names = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                // Each item's path becomes a column, adding its joins to the main scope; the last
                // word (the alias, or else the path) names the column, so "org.name orgname" is
                // read back as orgname.
                columns.append(names.isEmpty() ? "" : ", ").append(query.path(query.main, parts[0], null));
                names.add(parts[parts.length - 1]);
            }
        }
        String sql = query.sql(columns.toString(), filters, orderBy);
        if (top > 0) {
            sql += " limit ?";
            query.params.add(top);
        }
        List<Object[]> rows = new ArrayList<>();
        // All rows are copied into memory before the DataSet is returned, so the result holds no
        // open cursor.
        try (DataSet ds = DB.queryDataSet("ORM", null, sql, query.params.toArray())) {
            for (Row row : ds) {
                Object[] values = new Object[names.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return new DataSet(new RowMeta(names.toArray(new String[0])), rows);
    }

    /** The distinct primary keys of the rows that pass the filters, at most top of them (top <= 0: all). */
    public List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> pks = new LinkedHashSet<>();
        // Every key is read and the cut made here, because an order-by through an entry joins one
        // row per entry row; the set keeps the first order and drops repeats.
        try (DataSet ds = queryDataSet(entity, EntityMetadataCache.getDataEntityType(entity).getMeta().pk.name, filters, orderBy, -1)) {
            for (Row row : ds) {
                if (top > 0 && pks.size() >= top) {
                    break;
                }
                pks.add(row.get(0));
            }
        }
        return new ArrayList<>(pks);
    }

    /**
     * The objects of those primary keys, found ones only, with every field, entry and
     * multi-base-data row; each reference is loaded one level deep (its own fields and entries,
     * with its references as ids).
     */
    public DynamicObject[] load(String entity, Collection<?> pks) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        return read(type, type.getMeta().pk.column, pks, null, new HashMap<>()).values().toArray(new DynamicObject[0]);
    }

    /** Reads the rows whose keyColumn is in keys, adding each to its parent's entry; references as ids when refs is null. */
    private Map<Object, DynamicObject> read(EntityType type, String keyColumn, Collection<?> keys,
            Map<Object, DynamicObject> parents, Map<String, Object> refs) {
        EntityMeta meta = type.getMeta();
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return rows;
        }
        List<EntityMeta.Field> fields = meta.fields.values().stream().filter(f -> f.mulTable == null).collect(Collectors.toList());
        StringBuilder sql = new StringBuilder("select ").append(meta.pk.column).append(", ").append(keyColumn);
        fields.forEach(f -> sql.append(", ").append(f.column));
        sql.append(" from ").append(meta.table).append(" where ").append(in(keyColumn, keys)).append(" order by ")
                .append(meta.fields.containsKey("seq") ? meta.fields.get("seq").column + ", " : "").append(meta.pk.column);
        try (DataSet ds = DB.queryDataSet("ORM", null, sql.toString(), keys.toArray())) {
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(type);
                obj.set(meta.pk.name, row.get(0));
                for (int i = 0; i < fields.size(); i++) {
                    EntityMeta.Field f = fields.get(i);
                    Object v = row.get(i + 2);
                    // Booleans are stored as text, so only "1" reads as true.
                    obj.set(f.name, f.ref != null ? reference(f.ref, v, refs) : "boolean".equals(f.type) ? "1".equals(v) : v);
                }
                rows.put(row.get(0), obj);
                if (parents != null) {
                    // Entry rows carry their parent's key in the second column, which finds the
                    // parent collection they are added to.
                    parents.get(row.get(1)).getDynamicObjectCollection(meta.name).add(obj);
                }
            }
        }
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.getItemType() instanceof EntityType) {
                // Entries are read one query per level, matched on the parent's key column and in
                // seq order when a seq field exists.
                read((EntityType) property.getItemType(), meta.pk.column, rows.keySet(), rows, refs);
            } else if (property.getItemType() != null && !rows.isEmpty()) {
                String mulSql = "select fpkid, fid, fbasedataid from " + property.getAlias() + " where " + in("fid", rows.keySet()) + " order by fpkid";
                try (DataSet ds = DB.queryDataSet("ORM", null, mulSql, rows.keySet().toArray())) {
                    for (Row row : ds) {
                        DynamicObject item = rows.get(row.get(1)).getDynamicObjectCollection(property.getName()).addNew();
                        item.set("pkid", row.get(0));
                        item.set("fbasedataid", reference(property.getRefEntity(), row.get(2), refs));
                    }
                }
            }
        }
        return rows;
    }

    /** The referenced object, or its id when refs is null or no row is found; null for an empty id. */
    private Object reference(String entity, Object id, Map<String, Object> refs) {
        if (id == null || "0".equals(id.toString()) || id.toString().trim().isEmpty()) {
            return null;
        }
        if (refs == null || EntityMeta.get(entity) == null) {
            return id;
        }
        String key = entity + "#" + id;
        if (!refs.containsKey(key)) {
            EntityType type = EntityMetadataCache.getDataEntityType(entity);
            // Referenced rows are read with refs null, so their own references stay ids; the
            // shared map reads each entity#id only once per load.
            DynamicObject ref = read(type, type.getMeta().pk.column, Collections.singletonList(id), null, null).get(id);
            refs.put(key, ref != null ? ref : id);
        }
        return refs.get(key);
    }

    /**
     * Saves each object with its entries and multi-base-data rows, in one transaction: an update
     * of the values it holds when its primary key has a row, else an insert, with a new id when
     * the key is empty or 0 and the defaults 0 / '0' for the number and boolean fields it lacks.
     * Entry rows no longer in the saved entry of a row that existed are deleted.
     */
    public DynamicObject[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject obj : objs) {
                    saveRow((EntityType) obj.getDataEntityType(), obj, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    private void saveRow(EntityType type, DynamicObject obj, Object parentPk) {
        EntityMeta meta = type.getMeta();
        Object pk = obj.getPkValue();
        if (pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString())) {
            long id = DB.genLongId(meta.table);
            pk = "string".equals(meta.pk.type) ? String.valueOf(id) : id;
            obj.set(meta.pk.name, pk);
        }
        // Existence is checked after a new id may have been given, so a fresh id always inserts.
        boolean exists = !ids(meta.table, meta.pk.column, meta.pk.column, Collections.singletonList(pk)).isEmpty();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (meta.parent != null) {
            columns.add(meta.parent.pk.column);
            values.add(parentPk);
        }
        for (EntityMeta.Field f : meta.fields.values()) {
            // A row that exists gets only the fields the object holds; a new row gets every plain
            // field, with defaults for the rest.
            if (f.mulTable == null && (obj.hasValue(f.name) || !exists)) {
                columns.add(f.column);
                values.add(obj.hasValue(f.name) ? dbValue(obj.get(f.name)) : defaultValue(f));
            }
        }
        // An existing row with no held fields is not touched, but its entries are still saved
        // below.
        if (exists && !columns.isEmpty()) {
            values.add(pk);
            DB.update(null, "update " + meta.table + " set " + String.join(" = ?, ", columns) + " = ? where "
                    + meta.pk.column + " = ?", values.toArray());
        } else if (!exists) {
            columns.add(0, meta.pk.column);
            values.add(0, pk);
            DB.update(null, "insert into " + meta.table + " (" + String.join(", ", columns) + ") values ("
                    + marks(columns.size()) + ")", values.toArray());
        }
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.getItemType() == null || !obj.hasValue(property.getName())) {
                continue;
            }
            if (property.getItemType() instanceof EntityType) {
                EntityType entry = (EntityType) property.getItemType();
                Set<String> kept = new LinkedHashSet<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    saveRow(entry, row, pk);
                    kept.add(row.getPkValue().toString());
                }
                // Rows saved before their header is (a long entry saved ahead) are not taken away.
                if (exists) {
                    List<Object> removed = ids(entry.getAlias(), entry.getMeta().pk.column, meta.pk.column, Collections.singletonList(pk));
                    removed.removeIf(id -> kept.contains(id.toString()));
                    delete(entry, removed);
                }
            } else {
                // Multi-base-data rows are replaced whole: all of the header's rows are deleted
                // and the held ones inserted again.
                DB.update(null, "delete from " + property.getAlias() + " where fid = ?", new Object[] {pk});
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    Object rowPk = row.getPkValue();
                    if (rowPk == null || "0".equals(rowPk.toString())) {
                        rowPk = DB.genLongId(property.getAlias());
                        row.set("pkid", rowPk);
                    }
                    DB.update(null, "insert into " + property.getAlias() + " (fpkid, fid, fbasedataid) values (?, ?, ?)",
                            new Object[] {rowPk, pk, dbValue(row.get("fbasedataid"))});
                }
            }
        }
    }

    /** Deletes the rows of those primary keys with their entries and multi-base-data rows; the number of rows deleted. */
    public int delete(EntityType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        EntityMeta meta = type.getMeta();
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicProperty property : type.getProperties().values()) {
                    if (property.getItemType() instanceof EntityType) {
                        EntityType entry = (EntityType) property.getItemType();
                        delete(entry, ids(entry.getAlias(), entry.getMeta().pk.column, meta.pk.column, pks));
                    } else if (property.getItemType() != null) {
                        DB.update(null, "delete from " + property.getAlias() + " where " + in("fid", pks), pks.toArray());
                    }
                }
                return DB.update(null, "delete from " + meta.table + " where " + in(meta.pk.column, pks), pks.toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static List<Object> ids(String table, String pkColumn, String keyColumn, Collection<?> keys) {
        return DB.query(null, "select " + pkColumn + " from " + table + " where " + in(keyColumn, keys), keys.toArray(), rs -> {
            List<Object> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getObject(1));
            }
            return ids;
        });
    }

    private static Object dbValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? value.toString() : value;
    }

    private static Object defaultValue(EntityMeta.Field field) {
        switch (EntityMeta.sqlType(field)) {
            case "bigint":
            case "int":
            case "decimal(28,10)":
                return 0;
            case "varchar(1)":
                return "0";
            default:
                return null;
        }
    }

    private static String in(String column, Collection<?> keys) {
        return keys.isEmpty() ? "1 = 0" : column + " in (" + marks(keys.size()) + ")";
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /** The SQL of one select: the joins of every path, and the parameters in their order. */
    private static final class Query {

        final EntityMeta root;
        final Scope main;
        final List<Object> params = new ArrayList<>();
        private int aliases;

        Query(EntityMeta root) {
            this.root = root;
            this.main = new Scope(root, "t0");
        }

        /** The rows of one table and the tables joined to it. */
        final class Scope {

            final EntityMeta meta;
            final String alias;
            final StringBuilder joins = new StringBuilder();
            final Map<String, String> joined = new HashMap<>();

            Scope(EntityMeta meta, String alias) {
                this.meta = meta;
                this.alias = alias;
            }

            String join(String path, String table, String column, String on) {
                // Joins are keyed by path, so a path used in select, filter and order-by shares
                // one alias.
                return joined.computeIfAbsent(path, p -> {
                    String a = "t" + (++aliases);
                    joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append('.')
                            .append(column).append(" = ").append(on);
                    return a;
                });
            }
        }

        String sql(String columns, QFilter[] filters, String orderBy) {
            StringBuilder where = new StringBuilder();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " where (" : " and (").append(filter(filter)).append(')');
                }
            }
            StringBuilder order = new StringBuilder();
            for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.append(order.length() == 0 ? " order by " : ", ").append(path(main, parts[0], null))
                            .append(parts.length > 1 ? " " + parts[1] : "");
                }
            }
            return "select " + columns + " from " + root.table + " t0" + main.joins + where + order;
        }

        private String filter(QFilter filter) {
            String sql = condition(filter);
            for (QFilter.Nest nest : filter.getNests()) {
                sql = "(" + sql + ") " + nest.op + " (" + filter(nest.filter) + ")";
            }
            return sql;
        }

        private String condition(QFilter filter) {
            String cp = filter.getCp().trim().toLowerCase();
            Object value = filter.getValue();
            if (filter.isExpress()) {
                // An express filter puts its value into the SQL as written, with no parameter.
                return path(main, filter.getProperty(), c -> c + " " + cp + " (" + value + ")");
            }
            if ("in".equals(cp) || "not in".equals(cp)) {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                return path(main, filter.getProperty(), c -> {
                    params.addAll(values);
                    return c + " " + cp + " (" + marks(values.size()) + ")";
                });
            }
            if (cp.startsWith("is ")) {
                return path(main, filter.getProperty(), c -> c + " " + cp);
            }
            return path(main, filter.getProperty(), c -> {
                params.add(value);
                return c + " " + cp + " ?";
            });
        }

        /** The column of the path; with cmp, the condition that cmp makes of the column. */
        String path(Scope scope, String path, Function<String, String> cmp) {
            String[] names = path.split("\\.");
            EntityMeta meta = scope.meta;
            String alias = scope.alias;
            String prefix = "";
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                boolean last = i == names.length - 1;
                EntityMeta entry = meta.entries.get(name);
                if (entry != null) {
                    String on = alias + "." + meta.pk.column;
                    // An entry not yet joined makes an exists subquery, so "entry.amount > 0"
                    // matches a header once and adds no rows.
                    if (cmp != null && !scope.joined.containsKey(prefix + name)) {
                        Scope sub = new Scope(entry, "t" + (++aliases));
                        String rest = last ? entry.pk.name : String.join(".", Arrays.copyOfRange(names, i + 1, names.length));
                        String condition = path(sub, rest, cmp);
                        return "exists (select 1 from " + entry.table + " " + sub.alias + sub.joins + " where " + sub.alias
                                + "." + meta.pk.column + " = " + on + " and " + condition + ")";
                    }
                    alias = scope.join(prefix + name, entry.table, meta.pk.column, on);
                    meta = entry;
                    prefix += name + ".";
                    if (last) {
                        return column(alias + "." + meta.pk.column, cmp);
                    }
                    continue;
                }
                if (name.equals(meta.pk.name)) {
                    return column(alias + "." + meta.pk.column, cmp);
                }
                EntityMeta.Field field = meta.fields.get(name);
                if (field == null || field.mulTable != null) {
                    throw new IllegalArgumentException("No property " + path + " in " + root.name);
                }
                // A reference read whole or as ref.id takes its own column with no join.
                if (field.ref == null || last || (i == names.length - 2 && "id".equals(names[i + 1]))) {
                    return column(alias + "." + field.column, cmp);
                }
                EntityMeta target = EntityMeta.get(field.ref);
                if (target == null) {
                    throw new IllegalArgumentException("No entity " + field.ref + " for " + path + " in " + root.name);
                }
                alias = scope.join(prefix + name, target.table, target.pk.column, alias + "." + field.column);
                meta = target;
                prefix += name + ".";
            }
            throw new IllegalArgumentException("No property " + path + " in " + root.name);
        }

        private static String column(String column, Function<String, String> cmp) {
            return cmp == null ? column : cmp.apply(column);
        }
    }
}

// Stand-in only (no platform class): the entity metadata files metadata/*.json read into memory, and the tables made from them.
package kd.bos.entity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One entity, entry or sub-entry. A file holds one entity:
 * <pre>
 * {"name": "ai_daptracker", "table": "t_ai_daptracker", "route": "ai", "kind": "bill",
 *  "beanClass": "a.b.Bean", "pk": {"name": "id", "column": "fid", "type": "long"},
 *  "fields": {"billno": "string", "opr": {"type": "string", "column": "foper"},
 *             "org": {"ref": "bos_org"}, "mulassist": {"mulref": "bd_asstacttype"}},
 *  "entries": {"entries": {"table": "t_ai_daptrackerentry", "fields": {...}, "entries": {...}}}}
 * </pre>
 * Kinds: bill, basedata, plain (the default). Field types: long, int, decimal, string, date,
 * boolean (stored '1'/'0'). A field's column is f+name, a reference's f+name+id. The pk is
 * id/fid/long for an entity, id/fentryid for an entry, id/fdetailid for a sub-entry; a child
 * table holds its parent's pk in a column of the parent's pk column name. A multi-base-data
 * field keeps its rows in table owner-table_name: fpkid, fid (the owner's pk), fbasedataid.
 */
public final class EntityMeta {

    private static Map<String, EntityMeta> all;

    public final String name;
    public final String table;
    public final String route;
    public final String kind;
    public final String beanClass;
    public final Field pk;
    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();
    /** The entity or entry that holds this entry; null for an entity. */
    public final EntityMeta parent;

    public static final class Field {
        public final String name;
        public final String column;
        /** long, int, decimal, string, date or boolean; for a reference the referenced pk's type. */
        public final String type;
        /** The referenced entity of a reference or a multi-base-data field, else null. */
        public final String ref;
        /** The row table of a multi-base-data field, else null. */
        public final String mulTable;

        Field(String name, String column, String type, String ref, String mulTable) {
            this.name = name;
            this.column = column;
            this.type = type;
            this.ref = ref;
            this.mulTable = mulTable;
        }
    }

    private EntityMeta(JSONObject json, String name, EntityMeta parent) {
        this.name = name;
        this.parent = parent;
        this.table = json.getString("table");
        this.route = text(json, "route", parent != null ? parent.route : "fi");
        this.kind = text(json, "kind", parent != null ? "entry" : "plain");
        this.beanClass = json.getString("beanClass");
        JSONObject pkSpec = json.containsKey("pk") ? json.getJSONObject("pk") : new JSONObject();
        this.pk = new Field(text(pkSpec, "name", "id"),
                text(pkSpec, "column", parent == null ? "fid" : parent.parent == null ? "fentryid" : "fdetailid"),
                text(pkSpec, "type", "long"), null, null);
        JSONObject fieldsJson = json.getJSONObject("fields");
        if (fieldsJson != null) {
            for (Map.Entry<String, Object> f : fieldsJson.entrySet()) {
                JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
                String type = f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type");
                String ref = text(spec, "ref", spec.getString("mulref"));
                String mulTable = spec.getString("mulref") == null ? null : table + "_" + f.getKey();
                String column = text(spec, "column", "f" + f.getKey() + (spec.getString("ref") != null ? "id" : ""));
                fields.put(f.getKey(), new Field(f.getKey(), column, type, ref, mulTable));
            }
        }
        JSONObject entriesJson = json.getJSONObject("entries");
        if (entriesJson != null) {
            for (String entry : entriesJson.keySet()) {
                entries.put(entry, new EntityMeta(entriesJson.getJSONObject(entry), entry, this));
            }
        }
    }

    private static String text(JSONObject json, String key, String otherwise) {
        String value = json.getString(key);
        return value != null ? value : otherwise;
    }

    /** Every entity of the metadata files, by name. */
    public static synchronized Map<String, EntityMeta> all() {
        if (all == null) {
            Map<String, EntityMeta> loaded = new LinkedHashMap<>();
            for (URL file : resources(null, ".json")) {
                try {
                    JSONObject json = JSON.parseObject(new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8));
                    EntityMeta meta = new EntityMeta(json, json.getString("name"), null);
                    loaded.put(meta.name, meta);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            all = Collections.unmodifiableMap(loaded);
        }
        return all;
    }

    /** The entity of that name, or null. */
    public static EntityMeta get(String name) {
        return all().get(name);
    }

    /** The entity a Java bean class is saved as, or null. */
    public static EntityMeta ofBean(Class<?> beanClass) {
        for (EntityMeta meta : all().values()) {
            if (beanClass.getName().equals(meta.beanClass)) {
                return meta;
            }
        }
        return null;
    }

    /** The column type of a field, references typed as the pk they point at. */
    public static String sqlType(Field field) {
        String type = field.type;
        if (field.ref != null) {
            EntityMeta target = get(field.ref);
            type = target == null ? "long" : target.pk.type;
        }
        switch (type == null ? "string" : type) {
            case "long":
                return "bigint";
            case "int":
                return "int";
            case "decimal":
                return "decimal(28,10)";
            case "date":
                return "timestamp";
            case "boolean":
                return "varchar(1)";
            default:
                return "varchar";
        }
    }

    /** Creates the tables of every entity, and adds the columns that an existing table lacks. */
    public static void createTables(Statement st) throws SQLException {
        for (EntityMeta meta : all().values()) {
            meta.createTable(st);
        }
    }

    private void createTable(Statement st) throws SQLException {
        st.execute("create table if not exists " + table + " (" + pk.column + " " + sqlType(pk) + " primary key)");
        if (parent != null) {
            addColumn(st, table, parent.pk.column, sqlType(parent.pk));
        }
        for (Field field : fields.values()) {
            if (field.mulTable == null) {
                addColumn(st, table, field.column, sqlType(field));
            } else {
                st.execute("create table if not exists " + field.mulTable + " (fpkid bigint primary key, fid "
                        + sqlType(pk) + ", fbasedataid " + sqlType(field) + ")");
            }
        }
        for (EntityMeta entry : entries.values()) {
            entry.createTable(st);
        }
    }

    private static void addColumn(Statement st, String table, String column, String type) throws SQLException {
        st.execute("alter table " + table + " add column if not exists " + column + " " + type);
    }

    /**
     * The resources of the stand-in's data: with a name, every classpath resource of that name;
     * then every file with the suffix in the classpath folders metadata/ and in the folder of the
     * system property kd.metadata.dir.
     */
    public static List<URL> resources(String name, String suffix) {
        List<URL> urls = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (name != null) {
                urls.addAll(Collections.list(loader.getResources(name)));
            }
            List<Path> dirs = new ArrayList<>();
            for (URL dir : Collections.list(loader.getResources("metadata"))) {
                dirs.add(Paths.get(dir.toURI()));
            }
            if (System.getProperty("kd.metadata.dir") != null) {
                dirs.add(Paths.get(System.getProperty("kd.metadata.dir")));
            }
            for (Path dir : dirs) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        if (file.toString().endsWith(suffix)) {
                            urls.add(file.toUri().toURL());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return urls;
    }
}

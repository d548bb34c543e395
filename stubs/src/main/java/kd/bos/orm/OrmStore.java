// Stand-in for the platform: the ORM behind the service helpers. Creates entity tables, translates property paths and
// QFilters to SQL (a reference walks to its entity's table on fid, an entry or multi-base-data field to its table on
// fparentid; "<ref>_id" and "<ref>.id" are the column itself), loads and saves whole objects with their entries, and
// keeps loaded base data for reference fields and the *FromCache calls until the entity (or raw SQL) writes.
package kd.bos.orm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class OrmStore {

    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static final int CHUNK = 500;
    private static final Map<String, Map<Object, DynamicObject>> CACHE = new ConcurrentHashMap<>();

    public static void clearCache() {
        CACHE.clear();
    }

    // ---- tables

    public static void createTables(MainEntityType type) {
        CACHE.remove(type.getName());
        createTable(type, false);
    }

    private static void createTable(DynamicObjectType type, boolean child) {
        String table = type.getAlias();
        String pk = type.getPrimaryKey() instanceof VarcharProp ? "VARCHAR" : "BIGINT";
        DB.ddl("CREATE TABLE IF NOT EXISTS " + table + " (fid " + pk + " NOT NULL PRIMARY KEY"
                + (child ? ", fparentid BIGINT DEFAULT 0" : "") + ")");
        if (child) {
            DB.ddl("CREATE INDEX IF NOT EXISTS idx_" + table + "_p ON " + table + " (fparentid)");
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            DynamicObjectType item = itemType(p);
            if (item != null) {
                createTable(item, true);
            } else if (p != type.getPrimaryKey() && p.getDbType() != null) {
                DB.ddl("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + p.getDbType());
            }
        }
    }

    private static DynamicObjectType itemType(DynamicProperty p) {
        if (p instanceof EntryProp) {
            return ((EntryProp<?>) p).getDynamicCollectionItemPropertyType();
        }
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
    }

    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> cols = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p != type.getPrimaryKey() && p.getDbType() != null) {
                cols.add(p);
            }
        }
        return cols;
    }

    // ---- queries

    /** Rows of a query: column names (aliases), their typing properties and values. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<DynamicProperty> props = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static final class Col {
        final String sql;
        final DynamicProperty prop;

        Col(String sql, DynamicProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    private static final class Sql {
        final MainEntityType root;
        final StringBuilder from;
        final Map<String, String> joins = new HashMap<>();
        final List<Object> params = new ArrayList<>();
        boolean viaEntry;

        Sql(MainEntityType root) {
            this.root = root;
            this.from = new StringBuilder(root.getAlias()).append(" t0");
        }

        String join(String key, String table, String on) {
            String alias = joins.get(key);
            if (alias == null) {
                alias = "t" + (joins.size() + 1);
                joins.put(key, alias);
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(String.format(on, alias));
            }
            return alias;
        }

        Col resolve(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType cur = root;
            String alias = "t0";
            String key = "";
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = cur.getProperty(s);
                if (p == null && last && s.endsWith("_id") && cur.getProperty(s.substring(0, s.length() - 3)) instanceof BasedataProp) {
                    p = cur.getProperty(s.substring(0, s.length() - 3));
                    return new Col(alias + "." + p.getAlias(), p);
                }
                if (p == null || (!last && !(p instanceof BasedataProp) && itemType(p) == null)) {
                    throw new KDBizException("property " + path + " not found in " + root.getName());
                }
                key = key.isEmpty() ? s : key + "." + s;
                DynamicObjectType item = itemType(p);
                if (item != null) {
                    viaEntry |= p instanceof EntryProp;
                    alias = join(key, item.getAlias(), "%s.fparentid = " + alias + ".fid");
                    cur = item;
                    if (p instanceof MulBasedataProp && (last || item.getProperty(segs[i + 1]) == null)) {
                        p = item.getProperty("fbasedataid");
                        key = key + ".fbasedataid";
                    } else if (last) {
                        return new Col(alias + ".fid", (DynamicProperty) item.getPrimaryKey());
                    } else {
                        continue;
                    }
                }
                if (p instanceof BasedataProp) {
                    String column = alias + "." + p.getAlias();
                    if (last || (i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                        return new Col(column, p);
                    }
                    MainEntityType target = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                    alias = join(key, target.getAlias(), "%s.fid = " + column);
                    cur = target;
                } else {
                    return new Col(alias + "." + p.getAlias(), p);
                }
            }
            throw new KDBizException("property " + path + " not found in " + root.getName());
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    parts.add(where(f));
                }
            }
            return String.join(" AND ", parts);
        }

        String where(QFilter f) {
            StringBuilder sb = new StringBuilder("(").append(cond(f)).append(')');
            for (QFilter.QFilterNest nest : f.getNests(false)) {
                sb.insert(0, '(').append(nest.isAnd() ? " AND " : " OR ").append(where(nest.getFilter())).append(')');
            }
            return sb.toString();
        }

        String cond(QFilter f) {
            String cp = f.getCP().trim().toLowerCase();
            Object v = f.getValue();
            String c = resolve(f.getProperty()).sql;
            switch (cp) {
                case "in":
                case "not in":
                    List<Object> values = values(v);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    values.forEach(x -> params.add(bindValue(x)));
                    return c + " " + cp.toUpperCase() + " (" + marks(values.size()) + ")";
                case "is null":
                    return c + " IS NULL";
                case "is not null":
                    return c + " IS NOT NULL";
                case "like":
                case "not like":
                    params.add(v);
                    return c + " " + cp.toUpperCase() + " ?";
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    boolean ne = "!=".equals(cp) || "<>".equals(cp);
                    if (v == null && ("=".equals(cp) || ne)) {
                        return c + (ne ? " IS NOT NULL" : " IS NULL");
                    }
                    params.add(bindValue(v));
                    return c + " " + (ne ? "<>" : cp) + " ?";
                default:
                    throw new KDBizException("unsupported compare type " + f.getCP());
            }
        }
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static Object bindValue(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static final class Item {
        final String expr;
        final String alias;

        Item(String text) {
            String[] parts = text.trim().split("\\s+");
            expr = parts[0];
            alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length == 2 ? parts[1] : expr;
        }
    }

    private static List<Item> items(String list) {
        List<Item> items = new ArrayList<>();
        for (String s : list == null ? new String[0] : list.split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(new Item(s));
            }
        }
        return items;
    }

    /**
     * Runs a query. A row per entry row when a selected path goes through an entry; when only the filter or the order
     * does, one row per main row.
     */
    public static Result query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Sql q = new Sql(EntityMetadataCache.getDataEntityType(entity));
        Result result = new Result();
        List<String> select = new ArrayList<>();
        for (Item item : items(fields)) {
            Col col = q.resolve(item.expr);
            select.add(col.sql);
            result.names.add(item.alias);
            result.props.add(col.prop);
        }
        boolean selectViaEntry = q.viaEntry;
        q.viaEntry = false;
        String where = q.where(filters);
        List<String> order = new ArrayList<>();
        for (Item item : items(orderBy)) {
            int index = result.names.indexOf(item.expr);
            String sql = index >= 0 ? select.get(index) : q.resolve(item.expr).sql;
            order.add(sql + ("desc".equalsIgnoreCase(item.alias) ? " DESC" : ""));
        }
        boolean distinct = q.viaEntry && !selectViaEntry;
        List<String> hidden = new ArrayList<>();
        if (distinct) {
            hidden.add("t0.fid");
            for (String o : order) {
                hidden.add(o.endsWith(" DESC") ? o.substring(0, o.length() - 5) : o);
            }
        }
        List<String> all = new ArrayList<>(select);
        all.addAll(hidden);
        String sql = "SELECT " + (distinct ? "DISTINCT " : "") + String.join(", ", all) + " FROM " + q.from
                + (where.isEmpty() ? "" : " WHERE " + where) + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order))
                + (top > 0 ? " LIMIT " + top : "");
        int n = select.size();
        DB.query(ROUTE, sql, q.params.toArray(), rs -> {
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = result.props.get(i).fromDbValue(rs.getObject(i + 1));
                }
                result.rows.add(row);
            }
            return null;
        });
        return result;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Result r = query(entity, "id", filters, orderBy, -1);
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : r.rows) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    /** Flat rows keyed by the names asked for. */
    public static DynamicObjectCollection queryObjects(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Result r = query(entity, fields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < r.names.size(); i++) {
            DynamicProperty p = plainProperty(r.names.get(i), r.props.get(i).getAlgoType());
            p.setDisplayName(r.props.get(i).getDisplayName());
            rowType.addProperty(p);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(i, values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Result r = query(entity, fields, filters, orderBy, top);
        Field[] meta = new Field[r.names.size()];
        for (int i = 0; i < meta.length; i++) {
            meta[i] = new Field(r.names.get(i), r.props.get(i).getAlgoType());
        }
        return new DataSet(new RowMeta(meta), r.rows);
    }

    private static DynamicProperty plainProperty(String name, DataType type) {
        if (type == DataType.LongType) {
            return new LongProp(name);
        } else if (type == DataType.IntegerType) {
            return new IntegerProp(name);
        } else if (type == DataType.BigDecimalType) {
            return new DecimalProp(name);
        } else if (type == DataType.DateType) {
            return new DateProp(name);
        } else if (type == DataType.TimestampType) {
            return new DateTimeProp(name);
        } else if (type == DataType.BooleanType) {
            return new BooleanProp(name);
        }
        return new TextProp(name);
    }

    // ---- loading

    public static List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            Object id = normId(type, pk);
            if (id != null) {
                ids.add(id);
            }
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (Object[] pair : read(type, "fid", ids)) {
            byId.put(((DynamicObject) pair[1]).getPkValue(), (DynamicObject) pair[1]);
        }
        loadChildren(type, byId);
        List<DynamicObject> result = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(id);
            if (o != null && seen.add(id)) {
                result.add(o);
            }
        }
        return result;
    }

    private static void loadChildren(DynamicObjectType type, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            DynamicObjectType item = itemType(p);
            if (item == null) {
                continue;
            }
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Object[] pair : read(item, "fparentid", new ArrayList<>(parents.keySet()))) {
                DynamicObject row = (DynamicObject) pair[1];
                ((DynamicObjectCollection) parents.get(pair[0]).get(p)).add(row);
                rows.put(row.getPkValue(), row);
            }
            loadChildren(item, rows);
        }
    }

    /** Rows of a table whose key column is in keys, as {fparentid or null, object}. */
    private static List<Object[]> read(DynamicObjectType type, String keyColumn, List<Object> keys) {
        boolean child = "fparentid".equals(keyColumn);
        List<DynamicProperty> cols = columns(type);
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        StringBuilder select = new StringBuilder(child ? "SELECT fid, fparentid" : "SELECT fid");
        cols.forEach(c -> select.append(", ").append(c.getAlias()));
        String order = child ? (type.getProperty("seq") != null ? " ORDER BY fparentid, fseq, fid" : " ORDER BY fparentid, fid") : "";
        List<Object[]> out = new ArrayList<>();
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            String sql = select + " FROM " + type.getAlias() + " WHERE " + keyColumn + " IN ("
                    + marks(chunk.size()) + ")" + order;
            DB.query(ROUTE, sql, chunk.toArray(), rs -> {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(type);
                    o.set(pk, pk.fromDbValue(rs.getObject(1)));
                    int base = child ? 3 : 2;
                    for (int i = 0; i < cols.size(); i++) {
                        o.set(cols.get(i), cols.get(i).fromDbValue(rs.getObject(base + i)));
                    }
                    out.add(new Object[]{child ? rs.getObject(2) : null, o});
                }
                return null;
            });
        }
        return out;
    }

    private static Object normId(DynamicObjectType type, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        if (type.getPrimaryKey() instanceof VarcharProp) {
            return id.toString();
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    /** One object by id through the cache, or null. */
    public static DynamicObject loadCached(String entity, Object id) {
        return loadCached(entity, Collections.singletonList(id)).values().stream().findFirst().orElse(null);
    }

    /** Objects by id through the cache, in the order asked for (missing ids left out). */
    public static Map<Object, DynamicObject> loadCached(String entity, Collection<?> ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<Object, DynamicObject> cache = CACHE.computeIfAbsent(entity, k -> new ConcurrentHashMap<>());
        List<Object> keys = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object id : ids) {
            Object key = normId(type, id);
            if (key != null) {
                keys.add(key);
                if (!cache.containsKey(key)) {
                    missing.add(key);
                }
            }
        }
        for (DynamicObject o : load(type, missing)) {
            cache.put(o.getPkValue(), o);
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object key : keys) {
            DynamicObject o = cache.get(key);
            if (o != null) {
                result.put(key, o);
            }
        }
        return result;
    }

    /** Referenced base data for a reference field, or null when the entity or row is missing. */
    public static DynamicObject loadRef(String entity, Object id) {
        if (!EntityMetadataCache.exists(entity)) {
            return null;
        }
        return loadCached(entity, id);
    }

    // ---- saving and deleting

    public static DynamicObject[] save(DynamicObject[] objects) {
        Map<DynamicObjectType, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            groups.computeIfAbsent(o.getDynamicObjectType(), k -> new ArrayList<>()).add(o);
        }
        try (TXHandle tx = TX.required()) {
            try {
                groups.forEach(OrmStore::saveGroup);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    private static void saveGroup(DynamicObjectType type, List<DynamicObject> objects) {
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        List<Object> oldIds = new ArrayList<>();
        for (DynamicObject o : objects) {
            Object id = normId(type, o.getPkValue());
            if (id == null || Long.valueOf(0).equals(id)) {
                if (pk instanceof VarcharProp) {
                    throw new KDBizException("primary key of " + type.getName() + " is empty");
                }
                o.set(pk, DB.genGlobalLongId());
            } else {
                oldIds.add(id);
            }
        }
        Set<Object> existing = new HashSet<>();
        for (int from = 0; from < oldIds.size(); from += CHUNK) {
            List<Object> chunk = oldIds.subList(from, Math.min(oldIds.size(), from + CHUNK));
            DB.query(ROUTE, "SELECT fid FROM " + type.getAlias() + " WHERE fid IN (" + marks(chunk.size()) + ")", chunk.toArray(), rs -> {
                while (rs.next()) {
                    existing.add(normId(type, rs.getObject(1)));
                }
                return null;
            });
            deleteChildren(type, marks(chunk.size()), chunk);
        }
        List<DynamicProperty> cols = columns(type);
        StringBuilder names = new StringBuilder("fid");
        StringBuilder sets = new StringBuilder();
        for (DynamicProperty c : cols) {
            names.append(", ").append(c.getAlias());
            sets.append(sets.length() == 0 ? "" : ", ").append(c.getAlias()).append(" = ?");
        }
        List<Object[]> inserts = new ArrayList<>();
        List<Object[]> updates = new ArrayList<>();
        for (DynamicObject o : objects) {
            Object id = normId(type, o.getPkValue());
            Object[] row = new Object[cols.size() + 1];
            for (int i = 0; i < cols.size(); i++) {
                row[existing.contains(id) ? i : i + 1] = cols.get(i).toDbValue(rawValue(o, cols.get(i)));
            }
            row[existing.contains(id) ? cols.size() : 0] = id;
            (existing.contains(id) ? updates : inserts).add(row);
        }
        DB.batch("INSERT INTO " + type.getAlias() + " (" + names + ") VALUES (" + marks(cols.size() + 1) + ")", inserts);
        if (!cols.isEmpty()) {
            DB.batch("UPDATE " + type.getAlias() + " SET " + sets + " WHERE fid = ?", updates);
        }
        writeChildren(type, objects);
        CACHE.remove(type.getName());
    }

    private static Object rawValue(DynamicObject o, DynamicProperty p) {
        return p instanceof BasedataProp ? ((BasedataProp) p).idOf(o.get(p.getName() + "_id")) : o.get(p);
    }

    private static void writeChildren(DynamicObjectType type, List<DynamicObject> parents) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            DynamicObjectType item = itemType(p);
            if (item == null) {
                continue;
            }
            DynamicProperty pk = (DynamicProperty) item.getPrimaryKey();
            DynamicProperty seq = item.getProperty("seq");
            List<DynamicProperty> cols = columns(item);
            List<DynamicObject> rows = new ArrayList<>();
            List<Object[]> params = new ArrayList<>();
            for (DynamicObject parent : parents) {
                int index = 0;
                for (DynamicObject row : (DynamicObjectCollection) parent.get(p)) {
                    index++;
                    if (row.getLong("id") == 0) {
                        row.set(pk, DB.genGlobalLongId());
                    }
                    if (seq != null && row.getInt("seq") == 0) {
                        row.set(seq, index);
                    }
                    Object[] values = new Object[cols.size() + 2];
                    values[0] = row.getPkValue();
                    values[1] = parent.getPkValue();
                    for (int i = 0; i < cols.size(); i++) {
                        values[i + 2] = cols.get(i).toDbValue(rawValue(row, cols.get(i)));
                    }
                    params.add(values);
                    rows.add(row);
                }
            }
            StringBuilder names = new StringBuilder("fid, fparentid");
            cols.forEach(c -> names.append(", ").append(c.getAlias()));
            DB.batch("INSERT INTO " + item.getAlias() + " (" + names + ") VALUES (" + marks(cols.size() + 2) + ")", params);
            writeChildren(item, rows);
        }
    }

    private static void deleteChildren(DynamicObjectType type, String parentIds, List<Object> params) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicObjectType item = itemType((DynamicProperty) ip);
            if (item != null) {
                deleteChildren(item, "SELECT fid FROM " + item.getAlias() + " WHERE fparentid IN (" + parentIds + ")", params);
                DB.update("DELETE FROM " + item.getAlias() + " WHERE fparentid IN (" + parentIds + ")", params.toArray());
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = queryPrimaryKeys(entity, filters, null, -1);
        try (TXHandle tx = TX.required()) {
            for (int from = 0; from < ids.size(); from += CHUNK) {
                List<Object> chunk = ids.subList(from, Math.min(ids.size(), from + CHUNK));
                deleteChildren(type, marks(chunk.size()), chunk);
                DB.update("DELETE FROM " + type.getAlias() + " WHERE fid IN (" + marks(chunk.size()) + ")", chunk.toArray());
            }
        }
        CACHE.remove(entity);
        return ids.size();
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}

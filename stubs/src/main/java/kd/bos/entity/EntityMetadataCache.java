// Stand-in for the platform: entity types by number, read from metadata/<number>.json on the classpath or registered
// at run time (MetadataDao); an entity's tables are created when its type is first built.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;

public class EntityMetadataCache {

    public static final String ENTITY_OBJECT = "bos_entityobject";

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> FILES = new ConcurrentHashMap<>();
    private static final ObjectMapper JSON = new ObjectMapper();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = number == null ? null : TYPES.get(number);
        if (type != null) {
            return type;
        }
        synchronized (EntityMetadataCache.class) {
            type = TYPES.get(number);
            if (type == null) {
                Map<String, Object> json = number == null ? null : readFile(number);
                if (json == null) {
                    throw new KDBizException("entity metadata not found: " + number);
                }
                type = build(json);
                register(type);
            }
            return type;
        }
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    /** Puts a type in the cache (replacing any older one), creates or completes its tables and lists it as an entity object. */
    public static synchronized void register(MainEntityType type) {
        OrmStore.createTables(type);
        TYPES.put(type.getName(), type);
        if (ENTITY_OBJECT.equals(type.getName())) {
            for (String number : allNumbers()) {
                addEntityObject(number, number.equals(ENTITY_OBJECT) ? type.getDisplayName().toString() : caption(number));
            }
        } else if (readFile(ENTITY_OBJECT) != null) {
            getDataEntityType(ENTITY_OBJECT);
            addEntityObject(type.getName(), type.getDisplayName().toString());
        }
    }

    public static boolean exists(String number) {
        return number != null && (TYPES.containsKey(number) || readFile(number) != null);
    }

    /** True when the entity's primary key is text. */
    public static boolean isTextPk(String number) {
        MainEntityType type = number == null ? null : TYPES.get(number);
        if (type != null) {
            return type.getPrimaryKey() instanceof VarcharProp;
        }
        Map<String, Object> json = number == null ? null : readFile(number);
        return json != null && "text".equals(json.get("pk"));
    }

    /** Numbers of every entity known: metadata files on the classpath and registered types. */
    public static Set<String> allNumbers() {
        Set<String> numbers = new TreeSet<>(TYPES.keySet());
        try {
            Enumeration<URL> urls = loader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        numbers.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            numbers.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list entity metadata", e);
        }
        return numbers;
    }

    public static MainEntityType newMainType(String number, String caption, boolean basedata, boolean textPk) {
        MainEntityType type = basedata ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setDisplayName(new LocaleString(caption != null ? caption : number));
        type.setAlias("t_" + number);
        DynamicProperty pk = textPk ? new VarcharProp("id") : new LongProp("id");
        type.addProperty(pk);
        type.setPrimaryKey((ISimpleProperty) pk);
        return type;
    }

    /** Adds an entry (or, under an entry, a sub-entry) with its implicit id and seq; its table is t_<entity>_<entry>. */
    public static EntryType addEntry(MainEntityType main, DynamicObjectType parent, String name) {
        boolean sub = parent instanceof EntryType;
        EntryType entry = sub ? new SubEntryType(name) : new EntryType(name);
        entry.setAlias("t_" + main.getName() + "_" + name);
        entry.setParent(parent);
        LongProp id = new LongProp("id");
        entry.addProperty(id);
        entry.setPrimaryKey(id);
        entry.addProperty(new IntegerProp("seq"));
        parent.addProperty(sub ? new SubEntryProp(name, entry) : new EntryProp<>(name, entry));
        return entry;
    }

    public static MulBasedataProp newMulBasedataProp(String entityNumber, String name, String baseEntityId) {
        DynamicObjectType item = new DynamicObjectType(name);
        item.setAlias("t_" + entityNumber + "_" + name);
        LongProp id = new LongProp("id");
        item.addProperty(id);
        item.setPrimaryKey(id);
        BasedataProp ref = new BasedataProp("fbasedataid", baseEntityId);
        ref.setAlias("fbasedataid");
        item.addProperty(ref);
        return new MulBasedataProp(name, item);
    }

    /** A property for a field kind of the metadata files (text, long, int, decimal, date, datetime, bool, combo,
     * basedata:X, mulbasedata:X, flex:X). */
    @SuppressWarnings("unchecked")
    public static DynamicProperty newProperty(String entityNumber, String name, Object spec) {
        Map<String, Object> opts = spec instanceof Map ? (Map<String, Object>) spec : Map.of();
        String kind = spec instanceof Map ? (String) opts.get("type") : (String) spec;
        int colon = kind.indexOf(':');
        String target = colon < 0 ? null : kind.substring(colon + 1);
        DynamicProperty p;
        switch (colon < 0 ? kind : kind.substring(0, colon)) {
            case "text": p = new TextProp(name); break;
            case "long": p = new LongProp(name); break;
            case "int": p = new IntegerProp(name); break;
            case "decimal": p = new DecimalProp(name); break;
            case "date": p = new DateProp(name); break;
            case "datetime": p = new DateTimeProp(name); break;
            case "bool": p = new BooleanProp(name); break;
            case "basedata": p = new BasedataProp(name, target); break;
            case "flex": p = new FlexProp(name, target); break;
            case "mulbasedata": p = newMulBasedataProp(entityNumber, name, target); break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                Map<String, Object> items = (Map<String, Object>) opts.getOrDefault("items", Map.of());
                items.forEach((v, c) -> combo.getComboItems().add(new ValueMapItem(null, v, new LocaleString(String.valueOf(c)))));
                p = combo;
                break;
            default:
                throw new KDBizException("unknown field kind " + kind + " of " + entityNumber + "." + name);
        }
        if (opts.get("name") != null) {
            p.setDisplayName(new LocaleString((String) opts.get("name")));
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(Map<String, Object> json) {
        String number = (String) json.get("number");
        MainEntityType type = newMainType(number, (String) json.get("name"), "basedata".equals(json.get("type")),
                "text".equals(json.get("pk")));
        addFields(type, type, (Map<String, Object>) json.get("fields"));
        addEntries(type, type, (Map<String, Object>) json.get("entries"));
        return type;
    }

    private static void addFields(MainEntityType main, DynamicObjectType type, Map<String, Object> fields) {
        if (fields != null) {
            fields.forEach((name, spec) -> type.addProperty(newProperty(main.getName(), name, spec)));
        }
    }

    @SuppressWarnings("unchecked")
    private static void addEntries(MainEntityType main, DynamicObjectType parent, Map<String, Object> entries) {
        if (entries != null) {
            entries.forEach((name, spec) -> {
                Map<String, Object> e = (Map<String, Object>) spec;
                EntryType entry = addEntry(main, parent, name);
                addFields(main, entry, (Map<String, Object>) e.get("fields"));
                addEntries(main, entry, (Map<String, Object>) e.get("entries"));
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readFile(String number) {
        Map<String, Object> json = FILES.get(number);
        if (json == null) {
            try (InputStream in = loader().getResourceAsStream("metadata/" + number + ".json")) {
                if (in == null) {
                    return null;
                }
                json = JSON.readValue(in, Map.class);
            } catch (IOException e) {
                throw new IllegalStateException("bad entity metadata " + number, e);
            }
            FILES.put(number, json);
        }
        return json;
    }

    private static String caption(String number) {
        MainEntityType type = TYPES.get(number);
        Map<String, Object> json = type == null ? readFile(number) : null;
        return type != null ? type.getDisplayName().toString() : json != null && json.get("name") != null ? (String) json.get("name") : number;
    }

    private static void addEntityObject(String number, String caption) {
        DB.ddl("MERGE INTO t_" + ENTITY_OBJECT + " (fid, fnumber, fname) KEY (fid) VALUES (?, ?, ?)", number, number, caption);
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : EntityMetadataCache.class.getClassLoader();
    }
}

// Part of the Realm stand-in (Realm for Android, not served here): one open database file. It holds the
// stored objects of every model class in memory, reads them from the file when the first Realm of that
// file opens (running the configuration's migration when the file is older) and writes them all back, as
// JSON, on every commit. Write transactions are serialised by a lock; the file is dropped from memory when
// its last Realm closes, so the next open reads it again.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

final class RealmFile {

    private static final Map<String, RealmFile> OPEN = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File file;
    private final long schemaVersion;
    private final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<Realm> instances = new CopyOnWriteArrayList<>();
    private JsonObject beforeTransaction;

    private RealmFile(RealmConfiguration configuration) {
        this.file = configuration.getFile();
        this.schemaVersion = configuration.getSchemaVersion();
    }

    static RealmFile open(RealmConfiguration configuration, Realm realm) {
        synchronized (OPEN) {
            String path = configuration.getFile().getAbsolutePath();
            RealmFile realmFile = OPEN.get(path);
            if (realmFile == null) {
                realmFile = new RealmFile(configuration);
                realmFile.load(configuration.getMigration());
                OPEN.put(path, realmFile);
            } else if (realmFile.schemaVersion != configuration.getSchemaVersion()) {
                throw new IllegalArgumentException("Realm " + path + " is already open with schema version "
                        + realmFile.schemaVersion + ", not " + configuration.getSchemaVersion());
            }
            realmFile.instances.add(realm);
            return realmFile;
        }
    }

    void release(Realm realm) {
        synchronized (OPEN) {
            instances.remove(realm);
            if (instances.isEmpty()) {
                OPEN.remove(file.getAbsolutePath());
            }
        }
    }

    private void load(RealmMigration migration) {
        if (!file.exists()) {
            write(toJson());
            return;
        }
        JsonObject root;
        try {
            root = new JsonParser().parse(readText(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
        long oldVersion = root.get("schemaVersion").getAsLong();
        JsonObject storedTables = root.getAsJsonObject("tables");
        if (oldVersion > schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + schemaVersion
                    + " is less than last set version " + oldVersion + ".");
        }
        if (oldVersion < schemaVersion) {
            if (migration == null) {
                // Realm itself throws RealmMigrationNeededException in this case, not
                // IllegalStateException.
                throw new IllegalStateException("Migration is required due to the schema version change: "
                        + oldVersion + " -> " + schemaVersion + " (" + file + ")");
            }
            migration.migrate(new DynamicRealm(new RealmSchema(storedTables)), oldVersion, schemaVersion);
        }
        fromJson(storedTables);
        if (oldVersion < schemaVersion) {
            write(toJson());
        }
    }

    // ---- transactions ----

    void beginTransaction() {
        writeLock.lock();
        synchronized (this) {
            beforeTransaction = toJson().getAsJsonObject("tables");
        }
    }

    void commitTransaction() {
        try {
            JsonObject root;
            synchronized (this) {
                root = toJson();
                beforeTransaction = null;
            }
            // Every commit rewrites the whole file as JSON text, whereas Realm keeps its own
            // binary file format, so a file written here cannot be opened by Realm and the
            // reverse.
            write(root);
        } finally {
            writeLock.unlock();
        }
        for (Realm realm : instances) {
            realm.notifyChangeListeners();
        }
    }

    void cancelTransaction() {
        try {
            synchronized (this) {
                // Rollback rebuilds every row as a new object, so objects found before the cancel
                // keep their changed values and are no longer the stored ones, unlike Realm, whose
                // managed objects show the rolled-back data.
                tables.clear();
                fromJson(beforeTransaction);
                beforeTransaction = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    // ---- objects ----

    synchronized void insertOrUpdate(RealmModel object) {
        Class<?> modelClass = object.getClass();
        RealmModel copy = (RealmModel) GSON.fromJson(GSON.toJsonTree(object), modelClass);
        List<RealmModel> rows = table(modelClass);
        Field key = primaryKey(modelClass);
        if (key != null) {
            Object keyValue = get(key, copy);
            for (RealmModel row : rows) {
                if (keyValue == null ? get(key, row) == null : keyValue.equals(get(key, row))) {
                    for (Field field : fields(modelClass)) {
                        set(field, row, get(field, copy));
                    }
                    return;
                }
            }
        }
        rows.add(copy);
    }

    synchronized <E extends RealmModel> List<E> find(Class<E> modelClass, List<Field> fields, List<Object> values) {
        List<E> result = new ArrayList<>();
        rows:
        for (RealmModel row : table(modelClass)) {
            for (int i = 0; i < fields.size(); i++) {
                Object value = get(fields.get(i), row);
                Object wanted = values.get(i);
                if (wanted == null ? value != null : !wanted.equals(toQueryValue(value))) {
                    continue rows;
                }
            }
            // The stored row itself is returned, so setting a field of a found object outside a
            // transaction changes the stored data with no error, whereas a Realm-managed object
            // throws IllegalStateException when changed outside a write transaction.
            result.add(modelClass.cast(row));
        }
        return result;
    }

    private static Object toQueryValue(Object value) {
        // int-like fields are compared as Integer, the type RealmQuery.equalTo takes.
        if (value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        }
        return value;
    }

    static Field field(Class<?> modelClass, String name) {
        for (Field field : fields(modelClass)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + modelClass.getSimpleName());
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    private static Field primaryKey(Class<?> modelClass) {
        for (Field field : fields(modelClass)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<RealmModel> table(Class<?> modelClass) {
        List<RealmModel> rows = tables.get(modelClass);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(modelClass, rows);
        }
        return rows;
    }

    // ---- file format: {"schemaVersion": n, "tables": {"<SimpleName>": {"class": "<name>", "rows": [...]}}} ----

    private JsonObject toJson() {
        JsonObject storedTables = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmModel>> entry : tables.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmModel row : entry.getValue()) {
                rows.add(GSON.toJsonTree(row));
            }
            JsonObject table = new JsonObject();
            table.addProperty("class", entry.getKey().getName());
            table.add("rows", rows);
            storedTables.add(entry.getKey().getSimpleName(), table);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        root.add("tables", storedTables);
        return root;
    }

    private void fromJson(JsonObject storedTables) {
        for (Map.Entry<String, JsonElement> entry : storedTables.entrySet()) {
            JsonObject table = entry.getValue().getAsJsonObject();
            Class<?> modelClass;
            try {
                modelClass = Class.forName(table.get("class").getAsString());
            } catch (ClassNotFoundException e) {
                // A table whose model class no longer exists is not part of the schema any more.
                continue;
            }
            List<RealmModel> rows = table(modelClass);
            for (JsonElement row : table.getAsJsonArray("rows")) {
                rows.add((RealmModel) GSON.fromJson(row, modelClass));
            }
        }
    }

    private void write(JsonObject root) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(GSON.toJson(root).getBytes(UTF8));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IllegalStateException("Could not write " + file);
            }
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, UTF8);
        }
    }
}

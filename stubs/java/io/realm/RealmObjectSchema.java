// Stand-in for io.realm.RealmObjectSchema (Realm for Android, not served here): one stored class during a
// migration; adding a field gives every stored object of the class the field's default value.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;

public class RealmObjectSchema {

    private final String className;
    private final JsonArray rows;

    RealmObjectSchema(String className, JsonArray rows) {
        this.className = className;
        this.rows = rows;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        boolean required = fieldType.isPrimitive() || Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
        for (JsonElement row : rows) {
            JsonObject object = row.getAsJsonObject();
            if (object.has(fieldName)) {
                throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
            }
            object.add(fieldName, defaultValue(fieldType, required));
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (JsonElement row : rows) {
            function.apply(new DynamicRealmObject(row.getAsJsonObject()));
        }
        return this;
    }

    /**
     * Making a field nullable keeps the stored values; making it required replaces stored nulls by the
     * empty string (only String fields of the models can hold null).
     */
    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        if (!nullable) {
            for (JsonElement row : rows) {
                JsonObject object = row.getAsJsonObject();
                if (!object.has(fieldName) || object.get(fieldName).isJsonNull()) {
                    object.addProperty(fieldName, "");
                }
            }
        }
        return this;
    }

    private static JsonElement defaultValue(Class<?> type, boolean required) {
        if (!required) {
            return JsonNull.INSTANCE;
        }
        if (type == String.class) {
            return new JsonPrimitive("");
        }
        if (type == boolean.class || type == Boolean.class) {
            return new JsonPrimitive(false);
        }
        return new JsonPrimitive(0);
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}

// Stand-in for io.realm.RealmSchema (Realm for Android, not served here): the classes stored in a Realm
// file, by class name, during a migration.
package io.realm;

import com.google.gson.JsonObject;

public class RealmSchema {

    private final JsonObject tables;

    RealmSchema(JsonObject tables) {
        this.tables = tables;
    }

    /**
     * Null when the file holds no class of that name.
     */
    public RealmObjectSchema get(String className) {
        JsonObject table = tables.getAsJsonObject(className);
        return table == null ? null : new RealmObjectSchema(className, table.getAsJsonArray("rows"));
    }
}

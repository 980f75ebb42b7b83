// Stand-in for io.realm.DynamicRealmObject (Realm for Android, not served here): one stored object, handed
// to RealmObjectSchema.Function during a migration.
package io.realm;

import com.google.gson.JsonObject;

public class DynamicRealmObject {

    private final JsonObject fields;

    DynamicRealmObject(JsonObject fields) {
        this.fields = fields;
    }
}

// Stand-in for io.realm.DynamicRealm (Realm for Android, not served here): the untyped view of a Realm
// file that a RealmMigration receives.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}

// Stand-in for io.realm.RealmMigration (Realm for Android, not served here): run by Realm.getInstance when
// the file on disk has an older schema version than the configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}

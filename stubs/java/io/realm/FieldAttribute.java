// Stand-in for io.realm.FieldAttribute (Realm for Android, not served here): attributes of a field added
// by a migration (RealmObjectSchema.addField).
package io.realm;

public enum FieldAttribute {
    REQUIRED
}

// Stand-in for io.realm.RealmModel (Realm for Android, not served here): the marker of the classes that
// the Realm stand-in stores.
package io.realm;

public interface RealmModel {
}

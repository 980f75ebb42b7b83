// Stand-in for io.realm.RealmObject (Realm for Android, not served here): the base class of the stored
// models. The stand-in keeps the objects themselves (see Realm), so the base holds nothing.
package io.realm;

public abstract class RealmObject implements RealmModel {
}

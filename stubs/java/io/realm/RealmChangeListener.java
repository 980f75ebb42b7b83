// Stand-in for io.realm.RealmChangeListener (Realm for Android, not served here): called on the thread of
// a Realm after a transaction on the same file has been committed.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}

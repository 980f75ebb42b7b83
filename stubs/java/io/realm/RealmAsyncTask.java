// Stand-in for io.realm.RealmAsyncTask (Realm for Android, not served here): the handle that
// Realm.executeTransactionAsync returns. The callers keep it and call nothing on it.
package io.realm;

public interface RealmAsyncTask {
}

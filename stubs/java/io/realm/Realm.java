// Stand-in for io.realm.Realm (Realm for Android, not served here): a handle on one database file (see
// RealmFile), which really stores the model objects in a file under the app's files dir. It runs queries
// (where/equalTo/findAll/findFirst), write transactions (begin/commit, and executeTransactionAsync on a
// background thread with OnSuccess/OnError delivered to the caller's looper), insert-or-update by the
// model's @PrimaryKey field, and calls its change listeners after every commit on the same file.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Realm implements Closeable {

    static volatile Context applicationContext;

    private static final ExecutorService ASYNC_TRANSACTIONS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RealmAsyncTransaction");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final RealmConfiguration configuration;
    private final RealmFile realmFile;
    private final Handler handler;
    private final List<RealmChangeListener<Realm>> changeListeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        Looper looper = Looper.myLooper();
        this.handler = looper != null ? new Handler(looper) : null;
        this.realmFile = RealmFile.open(configuration, this);
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // Each call builds a new instance, unlike Realm, which hands back the cached instance of
        // the same thread and configuration and counts the references that close() releases.
        return new Realm(configuration);
    }

    public boolean isClosed() {
        return closed;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkIfValid();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (handler == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        changeListeners.add(listener);
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getFile());
        }
        realmFile.beginTransaction();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        realmFile.commitTransaction();
    }

    private void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
        realmFile.cancelTransaction();
    }

    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        realmFile.insertOrUpdate(object);
    }

    public RealmAsyncTask executeTransactionAsync(final Transaction transaction,
                                                 final Realm.Transaction.OnSuccess onSuccess,
                                                 final Realm.Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        if ((onSuccess != null || onError != null) && handler == null) {
            throw new IllegalStateException("Callback cannot be delivered on current thread.");
        }
        final Handler callbackHandler = handler;
        ASYNC_TRANSACTIONS.execute(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                Realm bgRealm = Realm.getInstance(configuration);
                try {
                    bgRealm.beginTransaction();
                    transaction.execute(bgRealm);
                    bgRealm.commitTransaction();
                } catch (final Throwable e) {
                    failure = e;
                    if (bgRealm.inTransaction) {
                        bgRealm.cancelTransaction();
                    }
                } finally {
                    bgRealm.close();
                }
                final Throwable error = failure;
                if (callbackHandler == null) {
                    return;
                }
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) {
                                onSuccess.onSuccess();
                            }
                        } else if (onError != null) {
                            onError.onError(error);
                        } else {
                            throw new RuntimeException("Async transaction failed", error);
                        }
                    }
                });
            }
        });
        // The returned handle has no methods, so the transaction cannot be cancelled, unlike
        // Realm's RealmAsyncTask, which offers cancel() and isCancelled().
        return new RealmAsyncTask() {
        };
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        changeListeners.clear();
        realmFile.release(this);
    }

    RealmFile getRealmFile() {
        return realmFile;
    }

    /**
     * Only a closed instance is refused here, while Realm also throws IllegalStateException when
     * an instance is used from a thread other than the one that opened it.
     */
    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void notifyChangeListeners() {
        if (handler == null || changeListeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                for (RealmChangeListener<Realm> listener : changeListeners) {
                    listener.onChange(Realm.this);
                }
            }
        });
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}

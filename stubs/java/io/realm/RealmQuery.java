// Stand-in for io.realm.RealmQuery (Realm for Android, not served here): equality conditions on the
// fields of one model class, run against the objects the Realm stand-in stores.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = RealmFile.field(clazz, fieldName);
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was STRING, expected "
                    + field.getType().getSimpleName() + ".");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field field = RealmFile.field(clazz, fieldName);
        Class<?> type = field.getType();
        if (type != int.class && type != Integer.class && type != long.class && type != Long.class
                && type != short.class && type != Short.class && type != byte.class && type != Byte.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was INTEGER, expected "
                    + type.getSimpleName() + ".");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        // The list is a snapshot taken now, unlike Realm's RealmResults, which update themselves
        // after each commit on a looper thread.
        return new RealmResults<>(realm.getRealmFile().find(clazz, fields, values));
    }

    public E findFirst() {
        realm.checkIfValid();
        List<E> found = realm.getRealmFile().find(clazz, fields, values);
        return found.isEmpty() ? null : found.get(0);
    }
}

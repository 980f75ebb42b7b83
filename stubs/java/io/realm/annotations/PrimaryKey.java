// Stand-in for io.realm.annotations.PrimaryKey (Realm for Android, not served here): marks the field by
// which Realm.insertOrUpdate finds the stored object it replaces.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

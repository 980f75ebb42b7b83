/*
 * Realm schema migration: stepping from version 0 to 1 adds the extraConfig string field to
 * CachedMaterial, and any other version pair leaves the schema as it is.
 */
package com.lorrelio.manly_pro.utils;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

class AppRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        Log.e("msc", "oldVersion = " + oldVersion + "  newVersion = " + newVersion);

        // Only the exact step 0 to 1 is handled, so opening version 0 against a target such as 2
        // runs nothing here.
        if (oldVersion == 0 && newVersion == 1) {

            // The field is added as required, the per-object function visits every stored
            // CachedMaterial without writing to it, and the field is then made nullable.
            schema.get("CachedMaterial")
                    .addField("extraConfig", String.class, FieldAttribute.REQUIRED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject dynamicRealmObject) {
                        }
                    })
                    .setNullable("extraConfig", true);
            oldVersion++;
        }
    }

    /**
     * Every instance returns this same hash and equals below accepts any instance of this class,
     * so comparisons never depend on which instance was passed.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppRealmMigration;
    }
}

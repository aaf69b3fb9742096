package com.tordanor.android.data_db.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.tordanor.android.data_db.db.drmlicense.DrmPersistentLicenseDao;
import com.tordanor.android.data_db.db.drmlicense.entity.DrmPersistentLicenseDb;

/**
 * The app's database. In Java because room-compiler 2.6.1 cannot read the Kotlin 2.2 metadata.
 */
@Database(entities = {DrmPersistentLicenseDb.class}, version = 1, exportSchema = false)
public abstract class TordanorDatabase extends RoomDatabase {
    public static final String NAME = "tordanor.db";

    public abstract DrmPersistentLicenseDao drmPersistentLicenseDao();
}

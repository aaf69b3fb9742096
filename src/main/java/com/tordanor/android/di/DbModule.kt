package com.tordanor.android.di

import android.content.Context
import androidx.room.Room
import com.tordanor.android.data_db.db.TordanorDatabase
import com.tordanor.android.data_db.db.drmlicense.DrmPersistentLicenseDao
import dagger.Module
import dagger.Provides

/**
 * The app's database, opened once for the module. The DAOs are called where their callers run, the main
 * thread included (the tables are small).
 */
@Module
class DbModule(private val context: Context) {
    private val database: TordanorDatabase by lazy {
        Room.databaseBuilder(context, TordanorDatabase::class.java, TordanorDatabase.NAME).allowMainThreadQueries().build()
    }

    @Provides
    fun provideDatabase(): TordanorDatabase = database

    @Provides
    fun provideDrmPersistentLicenseDao(database: TordanorDatabase): DrmPersistentLicenseDao = database.drmPersistentLicenseDao()
}

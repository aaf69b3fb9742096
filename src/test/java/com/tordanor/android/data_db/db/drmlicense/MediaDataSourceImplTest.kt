/*
 * Builds the licence store on the Room database and SharedPreferences that DbModule provides, and
 * runs one set of licences through insert, lookup, delete, expiry clean-up and clearAll.
 * Expirations are set relative to the current time in whole seconds.
 */
package com.tordanor.android.data_db.db.drmlicense

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.base_core.domain.DrmPersistentLicense
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.di.DbModule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The DRM licence store as the app's modules build it: MediaDataSourceImpl over the Room database.
 */
@RunWith(RobolectricTestRunner::class)
class MediaDataSourceImplTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dbModule = DbModule(context)
    private val store = MediaDataSourceImpl(dbModule.provideDrmPersistentLicenseDao(dbModule.provideDatabase()), TordanorSharedPreferences(context))

    @Test
    fun storesFindsReplacesDeletesAndClearsLicences() {
        val nowSeconds = System.currentTimeMillis() / 1000
        store.insertDrmPersistentLicense(DrmPersistentLicense("kid-old", byteArrayOf(1), nowSeconds - 10))
        store.insertDrmPersistentLicense(DrmPersistentLicense("kid-new", byteArrayOf(2), nowSeconds + 3600))
        // A second insert for kid-new replaces the first: the lookup sees keyId 3 and the 7200 s
        // expiry.
        store.insertDrmPersistentLicense(DrmPersistentLicense("kid-new", byteArrayOf(3), nowSeconds + 7200))
        store.insertDrmPersistentLicense(DrmPersistentLicense("kid-gone", byteArrayOf(4), nowSeconds + 3600))

        val found = store.getDrmPersistentLicense("kid-new")!!
        assertArrayEquals(byteArrayOf(3), found.keyId)
        assertEquals(nowSeconds + 7200, found.expirationTime)
        assertNull(store.getDrmPersistentLicense("kid-unknown"))

        store.deleteDrmLicensesKeyId("kid-gone")
        // Deleting by kid removes only that licence.
        assertEquals(setOf("kid-old", "kid-new"), store.getDrmPersistentLicensesList().map { it.drmPsshKid }.toSet())

        // Given the current time in milliseconds while expirations were stored in seconds,
        // clean-up drops only kid-old, which ended 10 s ago, and keeps kid-new.
        store.clearOldDrmLicensesKeyId(System.currentTimeMillis())
        assertEquals(listOf("kid-new"), store.getDrmPersistentLicensesList().map { it.drmPsshKid })

        store.clearAll()
        assertEquals(emptyList<DrmPersistentLicense>(), store.getDrmPersistentLicensesList())
    }
}

package com.tordanor.android.data_db.db.drmlicense;

import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.tordanor.android.data_db.db.drmlicense.entity.DrmPersistentLicenseDb;

import java.util.List;

/**
 * The offline DRM licences, one per PSSH key id: a new licence for a key id replaces the old one.
 */
@Dao
public interface DrmPersistentLicenseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLicense(DrmPersistentLicenseDb license);

    @Nullable
    @Query("SELECT * FROM drm_persistent_license WHERE drmPsshKid = :drmPsshKid")
    DrmPersistentLicenseDb getLicense(String drmPsshKid);

    /**
     * Drops the licences that expired before time (seconds since the epoch).
     */
    @Query("DELETE FROM drm_persistent_license WHERE expirationTime < :time")
    void clearOldDrmLicensesKeyId(long time);

    @Query("DELETE FROM drm_persistent_license WHERE drmPsshKid = :drmPsshKid")
    void deleteDrmLicensesKeyId(String drmPsshKid);

    @Query("SELECT * FROM drm_persistent_license")
    List<DrmPersistentLicenseDb> getLicensesList();

    @Query("DELETE FROM drm_persistent_license")
    void clearAll();
}

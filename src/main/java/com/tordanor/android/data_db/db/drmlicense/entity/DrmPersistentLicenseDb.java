package com.tordanor.android.data_db.db.drmlicense.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A stored offline DRM licence: its key set id for the content's PSSH key id, valid until expirationTime
 * (seconds since the epoch). In Java because room-compiler 2.6.1 cannot read the Kotlin 2.2 metadata.
 */
@Entity(tableName = "drm_persistent_license")
public class DrmPersistentLicenseDb {
    @PrimaryKey
    @NonNull
    public final String drmPsshKid;
    @Nullable
    public final byte[] keyId;
    public final long expirationTime;

    public DrmPersistentLicenseDb(@NonNull String drmPsshKid, @Nullable byte[] keyId, long expirationTime) {
        this.drmPsshKid = drmPsshKid;
        this.keyId = keyId;
        this.expirationTime = expirationTime;
    }
}

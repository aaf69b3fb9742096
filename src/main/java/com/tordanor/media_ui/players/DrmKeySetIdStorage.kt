package com.tordanor.media_ui.players

import com.tordanor.android.base_core.domain.DrmPersistentLicense

/**
 * Where the player finds the offline licences stored for a content's PSSH key id.
 */
interface DrmKeySetIdStorage {
    fun getDrmPersistentLicense(drmPsshKid: String): DrmPersistentLicense?
}

package com.tordanor.media_core

/**
 * The DRM schemes a stream's licences come in; the name is the key of its licence in DrmList.la.
 */
enum class DrmScheme {
    MARLIN,
    WIDEVINE,
    PLAYREADY,
}

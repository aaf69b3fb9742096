/*
 * Process-wide flags, all off until setupFeatureEnabling writes them, and only it can change them.
 */
package com.tordanor.android.base_core

/**
 * Which features the logged-in account has, as the login's feature request gave them.
 */
object FeatureChecker {
    var isEpgEnabled = false
        private set
    var isTvEnabled = false
        private set
    var isMoviesEnabled = false
        private set
    var isCatchUpEnabled = false
        private set
    var isLibraryEnabled = false
        private set
    var isTvShowEnabled = false
        private set

    /**
     * Each call replaces all six flags; a flag passed as false turns that feature off until the
     * next call.
     */
    fun setupFeatureEnabling(epg: Boolean, tv: Boolean, movies: Boolean, catchUp: Boolean, library: Boolean, tvShow: Boolean) {
        isEpgEnabled = epg
        isTvEnabled = tv
        isMoviesEnabled = movies
        isCatchUpEnabled = catchUp
        isLibraryEnabled = library
        isTvShowEnabled = tvShow
    }
}

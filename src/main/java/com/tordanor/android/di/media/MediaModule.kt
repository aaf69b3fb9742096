package com.tordanor.android.di.media

import com.tordanor.android.base_core.domain.udp.UdpEngine
import com.tordanor.android.data_db.db.drmlicense.MediaDataSourceImpl
import com.tordanor.android.di.TordanorApplication
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource
import dagger.Binds
import dagger.Module
import dagger.Provides

/**
 * The player's data on the device: DRM licences in the database, options in the shared preferences; and
 * the one connection to the app's other devices on the local network.
 */
@Module
interface MediaModule {
    @Binds
    fun bindMediaRepositoryDataSource(dataSource: MediaDataSourceImpl): MediaRepositoryDataSource

    companion object {
        @Provides
        @TordanorApplication
        fun provideUdpEngine(): UdpEngine = UdpEngine()
    }
}

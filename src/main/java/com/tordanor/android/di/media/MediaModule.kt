package com.tordanor.android.di.media

import com.tordanor.android.data_db.db.drmlicense.MediaDataSourceImpl
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource
import dagger.Binds
import dagger.Module

/**
 * The player's data on the device: DRM licences in the database, options in the shared preferences.
 */
@Module
interface MediaModule {
    @Binds
    fun bindMediaRepositoryDataSource(dataSource: MediaDataSourceImpl): MediaRepositoryDataSource
}

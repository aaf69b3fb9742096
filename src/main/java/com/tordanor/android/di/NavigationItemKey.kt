package com.tordanor.android.di

import com.tordanor.android.base_core.domain.NavigationItems
import dagger.MapKey

/**
 * The section a use case is registered under in MasterBrain's map.
 */
@MapKey
annotation class NavigationItemKey(val value: NavigationItems)

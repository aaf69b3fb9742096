/*
 * Dagger fills creators from the @ViewModelKey bindings. create looks up the requested class and
 * asks that Provider for a fresh instance.
 */
package com.tordanor.android.base_ui.viewmodelfactory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import javax.inject.Inject
import javax.inject.Provider

/**
 * Creates each view model from the provider that its subcomponent binds under @ViewModelKey.
 */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The lookup uses the exact class, so a subclass of a bound model, or any unbound model,
        // fails here.
        val creator = creators[modelClass] ?: throw IllegalArgumentException("No view model bound for $modelClass")
        return creator.get() as T
    }
}

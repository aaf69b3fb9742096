package com.tordanor.android.base_ui.mobile.base_controls

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import javax.inject.Inject

/**
 * Base of the phone screens. Each screen injects itself from its subcomponent in injectComponents.
 */
abstract class MobileBaseFragment : Fragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    abstract fun injectComponents()

    /**
     * Injects before anything else, so viewModelFactory is set when MobileBaseMvvmFragment.onCreate
     * builds the view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        injectComponents()
        super.onCreate(savedInstanceState)
    }
}

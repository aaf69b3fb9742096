/*
 * Hosts a minimal MobileBaseMvvmFragment in a FragmentActivity and checks that its viewModel is
 * the very instance the injected ViewModelFactory provides.
 */
package com.tordanor.android.base_ui.mobile.base_controls

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactory
import javax.inject.Provider
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A phone screen injects its members before its view model is built, and gets the view model its graph maps. */
@RunWith(RobolectricTestRunner::class)
class MobileBaseMvvmFragmentTest {
    class ScreenViewModel : MobileBaseViewModel() {
        override fun onAction(action: Action) {}
        override fun setStubStrategy() {}
        override fun setDefaultStrategy() {}
    }

    /**
     * The mapped view model comes in through the constructor, and injectComponents wraps it in a
     * one-entry factory map keyed by its class.
     */
    class Screen(private val mapped: ScreenViewModel) : MobileBaseMvvmFragment<ScreenViewModel>() {
        override fun injectComponents() {
            viewModelFactory = ViewModelFactory(mapOf(ScreenViewModel::class.java to Provider<ViewModel> { mapped }))
        }

        /**
         * Reads viewModelFactory, which only injectComponents sets.
         */
        override fun provideViewModel(): ScreenViewModel = ViewModelProvider(this, viewModelFactory)[ScreenViewModel::class.java]
        override fun provideOutSideEventManager() {}
        override fun getFragmentNavigationItemIdentification(): NavigationItems = NavigationItems.HOME
        /**
         * A platform layout, so the test needs no layout of its own.
         */
        override fun provideLayoutId(): Int = android.R.layout.simple_list_item_1
    }

    @Test
    fun theViewModelComesFromTheInjectedFactory() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val mapped = ScreenViewModel()
        val screen = Screen(mapped)
        // commitNow runs the fragment's creation at once, so viewModel is set before the
        // assertion.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        // Identity, not equality: the fragment got the provider's instance.
        assertSame(mapped, screen.viewModel)
    }
}

/*
 * Serves as the base for mobile MVVM fragments. Subclasses supply the view model, layout id,
 * outside-event manager and navigation identity, and the base wires them into the fragment
 * lifecycle. The view model is created in onCreate and the layout is inflated in onCreateView.
 * onViewCreated then installs the outside-event manager, the soft input mode and a ViewsFabric
 * built with the configured theme. The router and media provider are found by casting the host
 * context or activity, and onDestroyView drops the outside-event manager.
 */
package com.tordanor.android.base_ui.mobile.base_controls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.annotation.LayoutRes

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_ui.ThemeObservable
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.mobile.MobileMediaFragmentProvider
import com.tordanor.android.base_ui.mobile.MobileRouter
import com.tordanor.android.base_ui.views_fabric.ViewsFabric

abstract class MobileBaseMvvmFragment<VM : MobileBaseViewModel> : MobileBaseFragment() {

    /**
     * Assigned in onCreate from provideViewModel, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: VM
        protected set

    /**
     * Rebuilt on every onViewCreated, so a view recreated from the back stack gets a new instance.
     */
    lateinit var viewFabric: ViewsFabric
        protected set

    /**
     * This class never assigns it, so it stays null unless a subclass sets it.
     */
    protected var themeObservable: ThemeObservable? = null

    private var inflater: LayoutInflater? = null

    /**
     * Runs on each onViewCreated and changes the activity's window, so pan mode stays in force for
     * other fragments until something resets it. Override it to choose another mode.
     */
    open fun setupSoftInputMode() {
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * provideOutSideEventManager returns nothing, so a subclass that needs a manager must assign
     * this field there. onDestroyView sets it back to null.
     */
    protected var outSideEventManager: OutSideEventManager? = null

    abstract fun provideViewModel(): VM
    abstract fun provideOutSideEventManager()
    abstract fun getFragmentNavigationItemIdentification(): NavigationItems
    @LayoutRes
    abstract fun provideLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = provideViewModel()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(provideLayoutId(), container, false)
    }

    /**
     * Returns null when the fragment is not attached (context is null) or when the host does not
     * implement MobileRouter.
     */
    fun getRouter(): MobileRouter? {
        return (context as? MobileRouter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before viewFabric is assigned, so on a first view any subclass code here that reads
        // viewFabric throws.
        provideOutSideEventManager()
        setupSoftInputMode()
        // Built from the application context, with the theme read from the global config at this
        // moment.
        viewFabric = ViewsFabric(view.context.applicationContext, AppConfigProvider.config.selectedAppTheme)
    }

    fun getMediaFragmentProvider(): MobileMediaFragmentProvider? {
        return (activity as? MobileMediaFragmentProvider)
    }

    /**
     * The manager is cleared together with the view, and a new one is provided on the next
     * onViewCreated.
     */
    override fun onDestroyView() {
        outSideEventManager = null
        super.onDestroyView()
    }

    /**
     * Does nothing unless the global config marks the Pip activity as running. It then asks the
     * router, if one is attached, to end that activity.
     */
    protected fun checkIfPipActive() {
        if (AppConfigProvider.config.isPipActivityRunning) getRouter()?.killPipActivity()
    }

}

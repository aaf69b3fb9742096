/*
 * Shows a grid of the launchable apps installed on the device, excluding this app itself, and
 * starts an app when its item is clicked. onCreateView first injects dependencies from the apps
 * subcomponent, and only then lets the base class build the view. onViewCreated creates the
 * adapter and grid, then refreshData queries the package manager and builds one AppItemData per
 * app, with its label and icon, before adding them all to the adapter. Pressing up on an item
 * opens the navigation bar, and key events sent from outside are ignored.
 */
package com.tordanor.android.apps

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.lifecycle.ViewModelProvider

import com.tordanor.android.apps.apps_lean.StbAppsSingleRowLayout
import com.tordanor.android.apps.di.AppsSubComponent
import com.tordanor.android.apps.di.StbAppsFragmentSubComponent
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.qa.QAUtils
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.stb.base_controls.StbBaseMvvmFragment

class StbAppsFragment : StbBaseMvvmFragment<StbAppsViewModel>() {
    /**
     * The outSideEventManager reports this value as the current navigation item.
     */
    override fun getFragmentNavigationItemIdentification(): NavigationItems {
        return NavigationItems.APPS
    }

    override fun provideViewModel(): StbAppsViewModel {
        return ViewModelProvider(this, viewModelFactory).get(StbAppsViewModel::class.java)
    }

    override fun provideLayoutId(): Int {
        return R.layout.stb_apps_fragment
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The casts assume the application is AppTordanor and that the apps component is an
        // AppsSubComponent whose provider returns a StbAppsFragmentSubComponent. Any other type
        // throws ClassCastException here.
        val components = (activity?.application as AppTordanor).subComponents
        ((components.getAppsComponent() as AppsSubComponent).provideStbComponent() as StbAppsFragmentSubComponent).inject(this)


        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun provideOutSideEventManager() {
        outSideEventManager = object : OutSideEventManager {
            override fun getCurrentNavItemFromFragment(): NavigationItems =
                this@StbAppsFragment.fragmentNavigationItemIdentification

            // Left empty, so key events routed to this screen from outside have no effect; only
            // the navigation item is reported.
            override fun onKeyEvent(event: KeyEvent, keyCode: Int) {

            }
        }
        // When router is null, no listener is registered and the manager is only stored in the
        // field.
        router?.setOutSideEventListener(outSideEventManager)
    }

    private var appsAdapter: ArrayObjectAdapter? = null
    private var appsGrid: StbAppsSingleRowLayout<ArrayObjectAdapter>? = null

    /**
     * Only the ACTION_DOWN of DPAD_UP is consumed. The matching ACTION_UP and every other key
     * return false and fall through to normal focus handling.
     */
    private val topItemKeyListener = OnKeyListener { v: View?, keyCode: Int, event: KeyEvent ->
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
            router?.showNavigationBar()
            return@OnKeyListener true
        }
        false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before refreshData, because appsAdapter is null until here and the ?. calls in
        // refreshData would otherwise silently skip filling it.
        setUpAppsGrid()

        refreshData()
    }

    private fun setUpAppsGrid() {
        appsAdapter = ArrayObjectAdapter(
                StbAppsGridItemPresenter(topItemKeyListener)
        )
        // view!! holds here because this is called from onViewCreated, once the view exists.
        appsGrid = view!!.findViewById(R.id.stb_apps_screen_apps_list)
        appsGrid?.setupRows(appsAdapter!!,
                0,
                resources.getDimension(R.dimen.stb_90px_dp).toInt()
        )
        appsGrid?.appsListRowPresenter?.setNumRows(2)
        // onItemClicked is declared further down, but property initializers run at construction,
        // so it is already set when onViewCreated calls this.
        appsGrid?.appsListRowPresenter?.setListRowItemViewClickedListener(onItemClicked)
    }

    private var onItemClicked: BaseOnItemViewClickedListener<Any> =
            BaseOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row: Any? ->
                val app = item as AppItemData
                val launchIntent = context!!.packageManager.getLaunchIntentForPackage(app.applicationInfo!!.packageName)
                // Starting from the application context works because getLaunchIntentForPackage
                // returns an intent flagged FLAG_ACTIVITY_NEW_TASK. An app gone since the grid was
                // loaded has none, and nothing starts.
                launchIntent?.let { context!!.applicationContext.startActivity(it) }
            }


    private fun refreshData() {
        // Clearing first keeps a repeated refresh from listing each app twice.
        appsAdapter?.clear()
        val pm = context!!.packageManager
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        val applicationList = ArrayList<AppItemData>()
        for (packageInfo in packages) {
            try {
                // Keeps packages that have a launch intent and are not this app. For example, a
                // package with no launcher activity gets null here and is skipped.
                if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null &&
                    !context!!.applicationContext.packageName.equals(packageInfo.packageName)
                ) {

                    var appItemData = AppItemData()
                    appItemData.applicationInfo = packageInfo
                    // If the resources cannot be loaded, the item is still added, with whatever
                    // name and icon were set before the failure, or none.
                    try {
                        val resources = pm.getResourcesForApplication(packageInfo)

                        appItemData = setAppName(packageInfo, appItemData, resources)
                        appItemData = setAppIcon(resources, packageInfo, appItemData)

                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        QAUtils.CrashLoggerUtils.sendNonFatalThrowable(e)
                    }
                    applicationList.add(appItemData)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                QAUtils.CrashLoggerUtils.sendNonFatalThrowable(e)

            }
        }
        // The apps are inserted in the order the package manager returned them, with no sorting.
        appsAdapter?.addAll(0, applicationList)
    }

    private fun setAppIcon(
        resources: Resources,
        packageInfo: ApplicationInfo,
        appItemData: AppItemData
    ): AppItemData {
        val configuration = resources.configuration
        // The icon is requested at DENSITY_XXHIGH (480 dpi) whatever the screen density. The
        // configuration is used only to carry that number into the call below.
        configuration.densityDpi = DisplayMetrics.DENSITY_XXHIGH
        // createPackageContext can throw NameNotFoundException, which the caller's inner catch
        // handles. In that case the name is already set, but the icon is not.
        val packageContext = context!!.createPackageContext(packageInfo.packageName, 0)
        // The density-aware getDrawableForDensity with a theme argument needs Lollipop. Older
        // versions load the icon at the default density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appItemData.icon =
                packageContext.resources.getDrawableForDensity(packageInfo.icon, configuration.densityDpi, null)
        } else {
            appItemData.icon = packageContext.resources.getDrawable(packageInfo.icon)
        }
        return appItemData
    }

    private fun setAppName(
        packageInfo: ApplicationInfo,
        appItemData: AppItemData,
        resources: Resources
    ): AppItemData {
        // A nonzero labelRes is resolved through the app's own resources, otherwise
        // nonLocalizedLabel is used, otherwise an empty string. For example, labelRes 0 with
        // nonLocalizedLabel "Foo" gives "Foo".
        appItemData.appName =
            if (packageInfo.labelRes != 0) {
                resources.getString(packageInfo.labelRes)
            } else if (packageInfo.nonLocalizedLabel != null) {
                packageInfo.nonLocalizedLabel.toString()
            } else {
                ""
            }
        return appItemData
    }

}

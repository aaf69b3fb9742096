package com.tordanor.android.apps

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_ui.di.AppComponentsHolder
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactory
import com.tordanor.android.apps.di.StbAppsFragmentSubComponent
import com.tordanor.android.di.apps.AppsSubComponentImpl
import com.tordanor.android.ui_stb.StbSingleActivity
import java.lang.reflect.Proxy
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The STB host shows the apps grid: the launchable apps of the package manager but this one, and a click starts
 * the chosen app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StbAppsFragmentTest.App::class)
class StbAppsFragmentTest {
    /** The application's part the apps screen reaches: the apps subcomponent, injecting as Dagger's would. */
    class App : Application(), AppTordanor {
        private val apps = object : AppsSubComponentImpl {
            override fun provideStbComponent() = object : StbAppsFragmentSubComponent {
                override fun inject(fragment: StbAppsFragment) {
                    fragment.viewModelFactory = ViewModelFactory(mapOf(StbAppsViewModel::class.java to Provider<ViewModel> { StbAppsViewModel() }))
                }
            }
        }

        override val subComponents = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppComponentsHolder::class.java)) { _, method, _ ->
            apps.takeIf { method.name == "getAppsComponent" }
        } as AppComponentsHolder

        override fun getAppSystemProvider(): SystemProvider? = null
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val packageManager = shadowOf(context.packageManager)

    private fun install(packageName: String, label: String, launcher: String?) {
        val app = ApplicationInfo().also {
            it.packageName = packageName
            it.nonLocalizedLabel = label
            it.icon = android.R.drawable.sym_def_app_icon
        }
        packageManager.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = app })
        launcher?.let { addLauncher(ComponentName(packageName, it)) }
    }

    private fun addLauncher(activity: ComponentName) {
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theGridListsTheLaunchableAppsButThisOneAndAClickStartsTheChosenApp() {
        install("org.example.player", "Player", "org.example.player.Main")
        install("org.example.notes", "Notes", "org.example.notes.Start")
        install("org.example.service", "Service", null)
        addLauncher(ComponentName(context.packageName, StbSingleActivity::class.java.name))

        val host = Robolectric.buildActivity(StbSingleActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val grid = host.findViewById<View>(R.id.stb_apps_screen_apps_list)
        val items = texts(grid).filter { it.text.isNotEmpty() }
        assertEquals(setOf("Player", "Notes"), items.map { it.text.toString() }.toSet())

        (items.first { it.text == "Notes" }.parent as View).performClick()
        assertEquals(ComponentName("org.example.notes", "org.example.notes.Start"), shadowOf(context).nextStartedActivity.component)
    }
}

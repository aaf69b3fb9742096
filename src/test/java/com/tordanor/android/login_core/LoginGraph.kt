package com.tordanor.android.login_core

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.*
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.main_frame.*
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.repository.*
import com.tordanor.android.data_db.db.drmlicense.MediaDataSourceImpl
import com.tordanor.android.di.DbModule
import java.nio.file.Files
import javax.inject.Provider
import org.robolectric.Shadows.shadowOf
import stubs.server.MiddlewareServer

/**
 * The graph the app builds around login, against the server replacement: the Application's config, then the
 * repositories over the API client and SharedPreferences, the brain (with the sections' use cases given), the main
 * frame and LoginUseCase.
 */
class LoginGraph(val server: MiddlewareServer, useCases: Map<NavigationItems, Provider<BaseUseCase>> = emptyMap()) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val prefs = TordanorSharedPreferences(context)
    val fingerPrint = AppFingerPrintManager()
    val mainFrame: MainFrameUseCase
    val masterBrain = MasterBrain({ mainFrame }, mapOf(NavigationItems.LOGIN to Provider<BaseUseCase> { login }) + useCases)
    val login: LoginUseCase

    init {
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        val systemProvider = AppSystemProvider(context)
        AppConfigProvider.config.systemProvider = systemProvider
        AppConfigProvider.config.preferences = prefs
        val api = ApiClient(prefs)
        val mainFrameRepository = MainFrameRepositoryImpl(prefs, api)
        StatisticEngine.setRepository(mainFrameRepository)
        mainFrame = MainFrameUseCase(mainFrameRepository, masterBrain, TVRepositoryImpl(api), MediaDataSourceImpl(DbModule(context).provideDatabase().drmPersistentLicenseDao(), prefs))
        login = LoginUseCase(
            LoginRepositoryImpl(prefs, api), AppLoginSystemProvider(context), systemProvider,
            PushRepositoryImpl(api), AppPushProvider(), masterBrain, fingerPrint,
        )
    }

    fun stop() {
        StatisticEngine.stopStatSending()
        server.stop()
    }

    /** Polls while the main looper runs what was posted to it (the login flow emits there). */
    fun <T : Any> await(failure: () -> String, value: () -> T?): T = awaitOnMainLooper(failure, value)

    inline fun <reified S : LoginDomainState> expect(crossinline test: (S) -> Boolean = { true }): S =
        await({ "login state is ${login.loginState}" }) { (login.loginState as? S)?.takeIf(test) }

    fun expectApp(test: (AppState) -> Boolean): AppState =
        await({ "app state is ${mainFrame.getMainFrameModel().getDomainState()}" }) {
            mainFrame.getMainFrameModel().getDomainState().takeIf(test)
        }

    companion object {
        /** The server replacement with guest logins switched off, so a device without a session opens the credentials. */
        fun guestlessServer(): MiddlewareServer {
            val catalog = MiddlewareServer::class.java.getResource("/stubs/server/catalog.json")!!.readText()
            val guestless = Files.createTempFile("catalog", ".json").also { it.toFile().deleteOnExit() }
            Files.writeString(guestless, catalog.replace("\"guestModeEnabled\": true", "\"guestModeEnabled\": false"))
            return MiddlewareServer.start(0, guestless)
        }
    }
}

/** Polls value while the main looper runs what the app's threads posted to it, for up to 20 s. */
fun <T : Any> awaitOnMainLooper(failure: () -> String, value: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError(failure())
}

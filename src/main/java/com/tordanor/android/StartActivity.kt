package com.tordanor.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.ui_mobile.MobileSingleActivity
import com.tordanor.android.ui_stb.StbSingleActivity

/**
 * The launcher. It joins the application's graph and hands over to the TV-box host on a TV box, else to the
 * phone host.
 */
class StartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ApplicationTordanor).applicationComponent.inject(this)
        val host = if (AppConfigProvider.config.isTvBox) StbSingleActivity::class.java else MobileSingleActivity::class.java
        startActivity(Intent(this, host))
        finish()
    }
}

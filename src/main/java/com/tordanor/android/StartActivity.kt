package com.tordanor.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tordanor.android.ui_mobile.MobileSingleActivity

/**
 * The launcher. It joins the application's graph and hands over to the phone host.
 */
class StartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ApplicationTordanor).applicationComponent.inject(this)
        startActivity(Intent(this, MobileSingleActivity::class.java))
        finish()
    }
}

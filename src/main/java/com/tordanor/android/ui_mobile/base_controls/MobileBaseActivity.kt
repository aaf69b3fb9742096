package com.tordanor.android.ui_mobile.base_controls

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the phone host activities. It has no injected members: each host injects its own fields.
 */
abstract class MobileBaseActivity : AppCompatActivity()

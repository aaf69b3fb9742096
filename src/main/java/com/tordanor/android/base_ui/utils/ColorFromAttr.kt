package com.tordanor.android.base_ui.utils

import android.content.Context
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/**
 * The colour that the context's theme gives the attribute; a colour resource it points at is read too.
 */
@ColorInt
fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}

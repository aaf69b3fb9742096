package com.tordanor.android.base_ui.utils

import android.content.Context
import android.view.LayoutInflater

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * The app's plain dialogs.
 */
object DialogFactory {
    /**
     * A dialog with a title, a message and one button, which runs onOk and closes it. The inflater is
     * for dialogs with a view of their own; this one has none.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createInAppDialog(
        context: Context,
        inflater: LayoutInflater,
        @StringRes message: Int,
        @StringRes title: Int,
        @StringRes okButton: Int,
        onOk: () -> Unit,
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(okButton) { _, _ -> onOk() }
        .create()
}

/*
 * Writes the shared MutableState that controls whether the bottom Facebook button shows, so
 * Compose recomposes whatever reads that state.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.runtime.MutableState

class ShowFacebookButtonSetter(
    private val isShowBottomFacebookBtn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        isShowBottomFacebookBtn.value = visible
    }
}

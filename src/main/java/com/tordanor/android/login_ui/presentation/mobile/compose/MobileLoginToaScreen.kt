/*
 * The accept button sits at the end of the scrolling content, after the whole text, so with a long
 * text it is reached by scrolling.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.tordanor.android.base_core.domain.login.entity.LoginAnnouncement
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R

/**
 * The terms the server asks the user to accept after login: their title and text, scrolling, and
 * the accept button.
 */
@Composable
fun MobileLoginToaScreen(toaAnnouncement: LoginAnnouncement?, onAccept: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value50dp))
        // Both the announcement's title and the fallback title resource are passed. The title is
        // null when there is no announcement or no title, and MobileLoginStyledText decides which
        // one shows.
        MobileLoginStyledText(
            text = toaAnnouncement?.title,
            textId = R.string.login_toa_title,
            style = ComposeStyling.typography.h3,
        )
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
        // A null announcement or text gives an empty body, and the accept button is still shown.
        MobileLoginStyledText(
            text = toaAnnouncement?.text ?: "",
            textAlign = TextAlign.Start,
            textColor = ComposeStyling.appColors.onPrimary,
        )
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
        // onAccept is called on any tap, with no check that the text was scrolled through.
        MobileLoginSolidButtonStyledComponent(onClick = onAccept, textId = R.string.login_toa_accept)
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
    }
}

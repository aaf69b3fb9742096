/*
 * Two profile screens for the login flow. The create screen keeps the typed name in remembered
 * state and recomputes its validity on every recomposition. That same check gates both the
 * keyboard's Send key and the submit button, and a preview avatar shows the first letter as it is
 * typed. The choose screen lays the profiles out in rows of three inside a scrolling column and
 * reports the tapped profile to onChoose.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R

/**
 * Names the account's first profile: a name field and a submit button, enabled for a name of 1 to
 * maxChar32 characters, that hands the name and the context to onCreate.
 */
@Composable
fun MobileLoginCreateProfileScreen(onCreate: (String, Context) -> Unit) {
    // Captured in composition so the Send and button callbacks, which run outside it, can pass it
    // to onCreate.
    val context = LocalContext.current
    var name by remember { mutableStateOf(TextFieldValue("")) }
    // Whitespace-only text counts as blank, so "   " is invalid. The text reaches onCreate
    // untrimmed, so " Ann" arrives with its leading space.
    val isValid = name.text.isNotBlank() && name.text.length <= maxChar32
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value50dp))
        MobileLoginStyledText(textId = R.string.login_create_profile_title, style = ComposeStyling.typography.h3)
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
        // No onClick is passed, so this avatar only previews. Its text is the first character
        // uppercased, so "ann" gives "A", and it becomes null while the field is empty; a leading
        // space gives " ", which is not empty and stays.
        MobileLoginProfileButton(
            isChooseProfile = false,
            backgroundColor = ComposeStyling.appColors.colorForDividers,
            text = name.text.take(1).uppercase().ifEmpty { null },
            icon = Icons.Filled.Person,
            contentColor = ComposeStyling.appColors.onPrimary,
            layoutID = "newProfile",
        )
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
        // The clear icon empties the field, which also makes isValid false; Send calls onCreate
        // only while isValid holds.
        MobileLoginTextInputComponent(
            textValue = name,
            onTextChanged = { name = it },
            textLabelId = R.string.login_create_profile_hint,
            iconClick = { name = TextFieldValue("") },
            layoutID = "profileName",
            imeAction = ImeAction.Send,
            keyboardActions = KeyboardActions(onSend = { if (isValid) onCreate(name.text, context) }),
        )
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
        MobileLoginSolidButtonStyledComponent(
            onClick = { onCreate(name.text, context) },
            textId = R.string.submit_btn,
            isEnabled = isValid,
        )
    }
}

/**
 * The account's profiles, three to a row, each a round button with its initial and its name under
 * it; a tap chooses the profile. The back button leaves the profile choice.
 */
@Composable
fun MobileLoginChooseProfileScreen(profiles: List<Profile>, onChoose: (Profile) -> Unit, onBack: () -> Unit) {
    // The scroll state is remembered, so the position survives recomposition; with many profiles
    // the back button is reached by scrolling.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value50dp))
        MobileLoginStyledText(textId = R.string.login_choose_profile_title, style = ComposeStyling.typography.h3)
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value32dp))
        // chunked(3) splits seven profiles into rows of 3, 3 and 1, and SpaceEvenly centres the
        // lone item of the last row. An empty list yields no rows, only the title and the back
        // button.
        profiles.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                row.forEach { profile ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Unlike the create screen there is no null fallback, so an empty name
                        // gives empty text; layoutID is the profile's id.
                        MobileLoginProfileButton(
                            isChooseProfile = true,
                            backgroundColor = ComposeStyling.appColors.primary,
                            text = profile.name.take(1).uppercase(),
                            icon = null,
                            contentColor = ComposeStyling.appColors.onPrimary,
                            layoutID = profile.id,
                            onClick = { onChoose(profile) },
                        )
                        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value8dp))
                        Text(
                            text = profile.name,
                            color = ComposeStyling.appColors.onPrimary,
                            textAlign = TextAlign.Center,
                            style = ComposeStyling.typography.body1,
                        )
                    }
                }
            }
            // The spacer follows every row, the last included, so the back button sits one row gap
            // below the grid.
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
        }
        TextButton(onClick = onBack) {
            MobileLoginBackButtonContent()
        }
    }
}

/*
 * Shows a dialog with one single-line text field for entering a server address and passes the
 * typed text to onSaveClicked. The field starts from address and keeps its edits in local state.
 * The confirm button and the keyboard's Done action both send the current text, and the Done path
 * hides the soft keyboard first. Dismissal only reaches onDismissRequest.
 */
package com.selralin.sharedCode

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * The title and hint defaults are read from string resources during composition, while saveText
 * defaults to a fixed literal.
 */
@Composable
fun ServerAddressScreen(
    title: String = stringResource(R.string.login_server_dialog_title),
    address: String = "",
    saveText: String = "Next",
    onSaveClicked: (String) -> Unit,
    hint: String = stringResource(R.string.login_server_dialog_hint),
    onDismissRequest: () -> Unit,
) {
    // remember has no keys, so a later change to address does not reset the field; address is only
    // read on first composition.
    var editText by remember { mutableStateOf(TextFieldValue(address)) }
    // This can be null, which is why onDone uses a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Neither save path closes the dialog; it stays shown until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = { onSaveClicked(editText.text) }) {
                Text(text = saveText)
            }
        },
        modifier = Modifier.wrapContentHeight().padding(
            16.dp
        ),
        title = { Text(text = title) },
        text = {
            TextField(
                value = editText,
                onValueChange = { editText = it },
                placeholder = { Text(text = hint) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        onSaveClicked(editText.text)
                    }
                ),
            )
        },
        properties = K0.p(5),
    )
}

/*
 * A single-line search input whose typed text lives in its own saveable state, so it survives
 * recreation. Each edit updates that state first and then reports the new text through
 * onValueChange. Pressing Back clears the text and then calls onBack, and the keyboard's Done
 * action hides the soft keyboard. The decoration box places the optional leading and trailing
 * icons around the text area and shows a faded placeholder while the text is empty. Focus is
 * requested once when the field enters composition.
 */
package app.fadein

import android.util.Log

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction

@Composable
fun SearchField(
    modifier: Modifier = Modifier,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    placeholder: String = "Placeholder",
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    onValueChange: (String) -> Unit = { },
    onBack: () -> Unit = {},
) {
    // The text is held here rather than passed in by the caller, and it starts empty, so the
    // placeholder shows first.
    val textState = rememberSaveable { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // With enabled set to true, this handler takes every Back press while the field is composed.
    // Keying on onBack and textState rebuilds the lambda only when those change.
    BackHandler(true, onBack = remember(onBack, textState) {
        {
            Log.d("appdebug", "TopAppBar: OnBack pressed")
            // The text is cleared before onBack runs, so if the caller keeps the field on screen
            // it reappears empty with the placeholder.
            textState.value = ""
            onBack()
        }
    })

    BasicTextField(
        value = textState.value,
        modifier = modifier.fillMaxSize().focusRequester(focusRequester),
        onValueChange = remember(onValueChange, textState) {
            {
                // State is written before the callback, so the field shows what was typed whatever
                // the caller does with the value.
                textState.value = it
                onValueChange(it)
            }
        },
        textStyle = textStyle.copy(color = MaterialTheme.colorScheme.onPrimary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = remember(keyboardController) {
            // keyboardController can be null when no software keyboard controller is available;
            // Done then does nothing.
            KeyboardActions(onDone = {
                keyboardController?.hide()
            })
        },
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.onPrimary),
        decorationBox = { innerTextField ->
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                leadingIcon?.invoke()
                // weight(1f) gives the text area all the width left over after the icons.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn in the same Box as the inner field, at 30% alpha of
                    // onPrimary, and disappears as soon as one character is typed.
                    if (textState.value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle.copy(
                                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.3f)
                            )
                        )
                    }
                    innerTextField()
                }
                trailingIcon?.invoke()
            }
        }

    )

    // Focus the field as soon as it enters the composition
    DisposableEffect(Unit) {
        // requestFocus needs the focusRequester modifier already attached to the text field, which
        // is why it runs in an effect after composition rather than inline.
        focusRequester.requestFocus()
        // Nothing needs releasing when the field leaves composition.
        onDispose { }
    }
}

/*
 * Shows a button that starts the system speech recognizer and, when showMicrophone is true, a
 * second button that opens a confirmation dialog, plus an inline error line. Dictation runs
 * through an activity-result launcher. Its callback puts the first transcript and the current text
 * through PromptSubmission.dictated, passes the outcome to setText, and then clears the listening
 * flag. That flag survives recreation and disables both buttons while a recognizer launch is
 * outstanding. The callback ignores any result that arrives while the flag is false. The
 * microphone path never reads the text: confirming the dialog calls onSend with the action and the
 * map from PromptSubmission.microphone.
 */
package art.zoetrope.remote

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale

// Dictation only fills the editable text field through setText; the
// microphone button asks for confirmation before sending a request to the frame.
@Composable
fun VoiceControls(
    action: String,
    frameName: String,
    text: String,
    setText: (String) -> Unit,
    dictateEnabled: Boolean,
    microphoneEnabled: Boolean,
    person: String,
    onSend: (String, Map<String, String>) -> Unit,
    showMicrophone: Boolean = true
) {
    val context = LocalContext.current
    // Plain remember means an error message is lost on configuration change, while listening and
    // the dialog flag use rememberSaveable and survive it.
    var error by remember { mutableStateOf<String?>(null) }
    // Saved so that if the activity is recreated while the recognizer is open, the returning
    // result is still accepted and the buttons stay disabled until it arrives.
    var listening by rememberSaveable { mutableStateOf(false) }
    var showMicrophoneConfirmation by rememberSaveable { mutableStateOf(false) }
    // The launcher callback is registered once, so these wrappers let it read the latest text and
    // setText instead of values captured at first composition; without them a transcript would be
    // merged into stale text.
    val currentText by rememberUpdatedState(text)
    val currentSetText by rememberUpdatedState(setText)

    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (!listening) return@rememberLauncherForActivityResult
        // Cancelling or any other non-OK code just clears the flag, leaving the text unchanged and
        // showing no error.
        if (activityResult.resultCode != Activity.RESULT_OK) {
            listening = false
            return@rememberLauncherForActivityResult
        }
        // Only one result is requested, so the first entry is the whole answer; missing data or an
        // empty list gives null.
        val transcript = activityResult.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        // Runs even for a null or blank transcript, so what happens to the text then depends
        // entirely on PromptSubmission.dictated.
        currentSetText(PromptSubmission.dictated(currentText, transcript))
        // An OK result with no usable words is still reported, so an empty dictation is not
        // silent.
        if (transcript.isNullOrBlank()) {
            error =
                "No speech was recognized. Try again or type your idea."
        }
        // Cleared only after the text update, which re-enables both buttons.
        listening = false
    }

    // Remembered without keys, so the default locale is read when the intent is first built, not
    // on each recomposition.
    val recognizerIntent = remember {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                "Dictate your idea. Review the text before sending."
            )
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
    }

    @Composable
    fun DictateButton(modifier: Modifier) {
        FilledTonalButton(
            onClick = {
                error = null
                if (recognizerIntent.resolveActivity(context.packageManager) == null) {
                    error =
                        "Dictation is unavailable on this device. Enable a speech recognition app, or type your idea."
                    return@FilledTonalButton
                }
                try {
                    // Set before launching so the callback accepts the result; each catch resets
                    // it because no result will come.
                    listening = true
                    speechLauncher.launch(recognizerIntent)
                } catch (_: ActivityNotFoundException) {
                    listening = false
                    error =
                        "Dictation is unavailable on this device. You can still type your idea."
                } catch (_: SecurityException) {
                    listening = false
                    error =
                        "Allow microphone access in your speech recognition app, then try again."
                }
            },
            modifier = modifier
                .heightIn(min = 56.dp)
                .testTag("dictate-$action"),
            enabled = dictateEnabled && !listening
        ) { Text("Dictate idea") }
    }

    @Composable
    fun MicrophoneButton(modifier: Modifier) {
        // Only opens the dialog; nothing is sent from this click.
        FilledTonalButton (
            onClick = { showMicrophoneConfirmation = true },
            modifier = modifier
                .heightIn(min = 56.dp)
                .testTag("mic-$action"),
            enabled = microphoneEnabled && !listening
        ) { Text("Use microphone") }
    }

    // Place the buttons side by side only when there is at least 280dp of
    // width and the font scale is below 1.3; otherwise stack them.
    val stackedLabels = LocalDensity.current.fontScale >= 1.3f
    // maxWidth comes from this box. For example, 320dp at font scale 1.0 gives a row, while font
    // scale 1.3 gives a column even at 400dp.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        when {
            // Without the microphone button, dictation takes the full width whatever the width or
            // font scale.
            !showMicrophone -> DictateButton(Modifier.fillMaxWidth())
            !stackedLabels && maxWidth >= 280.dp -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DictateButton(Modifier.weight(1f))
                    MicrophoneButton(Modifier.weight(1f))
                }
            }
            else -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DictateButton(Modifier.fillMaxWidth())
                    MicrophoneButton(Modifier.fillMaxWidth())
                }
            }
        }
    }

    // Stays below the buttons until the next dictate tap resets it to null.
    error?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }

    if (showMicrophoneConfirmation) {
        // The confirm button checks microphoneEnabled and listening again because either may
        // change while the dialog is open; confirming closes the dialog before onSend runs.
        AlertDialog(
            onDismissRequest = { showMicrophoneConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showMicrophoneConfirmation = false
                        onSend(action, PromptSubmission.microphone(action, person))
                    },
                    enabled = microphoneEnabled && !listening
                ) { Text("Start listening") }
            },
            dismissButton = {
                TextButton(onClick = { showMicrophoneConfirmation = false }) { Text("Cancel") }
            },
            title = { Text("Continue to the microphone?") },
            text = {
                Text(
                    "This uses the microphone on $frameName. Stand near the " +
                        "frame and speak when it is ready. The text entered " +
                        "here will not be sent."
                )
            }
        )
    }
}

/*
 * Shows a full-screen admin dialog with three states, chosen from the controller's state: a
 * password prompt while locked, a grid of categories once unlocked, and one category's cards after
 * a category is opened. Every action goes through AdminController: open and close follow the
 * composable's life, resume and pause follow the host lifecycle, and login, load, back, submit,
 * lock and verified are triggered by the user. Exits that would drop unsaved edits, and actions
 * that need confirmation, go through local flags that show an AlertDialog first. AdminField and
 * AdminLink render single JSON field and link descriptions for card content.
 */
package art.zoetrope.remote

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.json.JSONObject

/**
 * Wraps the whole flow in a Dialog. A dirty controller makes every exit path ask first, and a busy
 * controller disables or ignores exits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdvancedSettings(admin: AdminController, onClose: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // These confirmation flags use rememberSaveable, so an open prompt survives activity
    // recreation. The typed password uses plain remember, so it is not restored.
    var confirmLeave by rememberSaveable { mutableStateOf(false) }
    var confirmPageLeave by rememberSaveable { mutableStateOf(false) }
    var confirmVerification by rememberSaveable { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    // Keyed on admin and lifecycle. A new controller or lifecycle owner closes the old session
    // before a new one opens.
    DisposableEffect(admin, lifecycle) {
        admin.open()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) admin.resume()
            if (event == Lifecycle.Event.ON_STOP) admin.pause()
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) admin.resume()
        onDispose {
            lifecycle.removeObserver(observer)
            // Pauses only if the lifecycle is still started, because after ON_STOP the observer
            // has already paused the controller.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) admin.pause()
            admin.close()
        }
    }
    // Ignored while busy. With unsaved edits it only raises the discard prompt. Otherwise it locks
    // before closing, so the password is needed next time.
    fun attemptExit() { if (!admin.busy) if (admin.dirty) confirmLeave = true else { admin.lock(); onClose() } }
    // Back press and outside taps cannot dismiss the dialog directly, so every exit passes through
    // BackHandler or attemptExit and their dirty and busy checks.
    Dialog(onDismissRequest = ::attemptExit, properties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false
    )) {
        // Back leaves an open category first, then closes the dialog.
        BackHandler { if (admin.page != null && !admin.busy) admin.back() else attemptExit() }
        // The page title shows only while unlocked. optString returns an empty string for a
        // missing title, so the fallback text appears only when no page is open.
        Surface(Modifier.fillMaxSize()) {
        Scaffold(topBar = { TopAppBar(title = {
            Text(if (admin.unlocked) admin.page?.optString("title") ?: "Advanced Settings" else "Advanced Settings")
        }, navigationIcon = {
            if (admin.page != null && admin.unlocked) IconButton(
                onClick = { admin.back() }, enabled = !admin.busy
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        }, actions = {
            if (admin.page != null && admin.unlocked) IconButton(
                onClick = { if (admin.dirty) confirmPageLeave = true else admin.load(admin.page!!.getString("id")) },
                enabled = !admin.busy && !admin.pending
            ) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
            TextButton(onClick = ::attemptExit, enabled = !admin.busy) { Text("Close") }
        }) }) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).imePadding()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The status lines sit above every state, so errors and messages show on the lock
                // screen, the grid and a page alike.
                Text(admin.name, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                if (admin.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                admin.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                admin.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Update status needs an unlocked session, but Mark verified only needs the
                // confirmation prompt, so it can run while locked.
                if (admin.pending) Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { admin.track() }, enabled = admin.unlocked && !admin.busy
                    ) { Text("Update status") }
                    TextButton(onClick = { confirmVerification = true }, enabled = !admin.busy) { Text("Mark verified") }
                }
                if (!admin.unlocked) Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(40.dp))
                    Text("Administrator Access", style = MaterialTheme.typography.titleLarge)
                    Text("Enter the Advanced Admin password for ${admin.name}.")
                    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().testTag("admin-password"),
                        enabled = !admin.busy, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                    // The field is cleared right after login is called, whether or not the login
                    // succeeds.
                    Button(onClick = { admin.login(password); password = "" }, Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        enabled = password.isNotEmpty() && !admin.busy) { Text("Unlock") }
                } else if (admin.page == null) {
                    // Cards are keyed by category id, so ids must be unique. A lazy grid rejects
                    // duplicate keys.
                    val categories = admin.categories
                    LazyVerticalGrid(columns = GridCells.Adaptive(140.dp), Modifier.weight(1f),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(categories, key = { it.getString("id") }) { category ->
                        Card({ admin.load(category.getString("id")) }) {
                            Column(Modifier.defaultMinSize(minHeight = 128.dp).padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(categoryIcon(category.getString("id")), contentDescription = null, modifier = Modifier.size(28.dp))
                                Text(category.getString("title"), style = MaterialTheme.typography.titleMedium)
                                // Blank parts are dropped before joining. For example, an empty
                                // description and the impact "Restarts" give just "Restarts".
                                // getString throws if either key is missing.
                                Text(listOf(category.getString("description"), category.getString("impact"))
                                    .filter(String::isNotBlank).joinToString("\n"),
                                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        }
                    }
                    // Demo sessions get a note instead of the lock button. In a non-demo session,
                    // locking with unsaved edits reuses the leave prompt, and confirming it also
                    // closes the dialog.
                    if (admin.demo) Text(
                        "Demo · Explore settings without changing a frame.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    else TextButton(onClick = { if (admin.dirty) confirmLeave = true else admin.lock() }, enabled = !admin.busy) { Text("Lock Advanced Admin") }
                } else AdminPage(admin)
            }
        }
        }
        // Discarding locks and then closes, matching the clean path in attemptExit.
        if (confirmLeave) AlertDialog({ confirmLeave = false }, { TextButton({ confirmLeave = false; admin.lock(); onClose() }) { Text("Discard and close") } }, Modifier, { TextButton({ confirmLeave = false }) { Text("Keep editing") } }, title = { Text("Discard unsaved admin changes?") }, text = { Text("The Advanced Admin password must be entered again after closing.") })
        // The page id is read before discardPage runs, so the reload targets the category that was
        // open, whatever discardPage changes.
        if (confirmPageLeave) AlertDialog({ confirmPageLeave = false }, { TextButton({ confirmPageLeave = false; val id = admin.page!!.getString("id"); admin.discardPage(); admin.load(id) }) { Text("Discard and refresh") } }, Modifier, { TextButton({ confirmPageLeave = false }) { Text("Keep editing") } }, title = { Text("Discard unsaved category changes?") }, text = { Text("Pending status, logs, confirmations, and unsaved fields will be replaced.") })
        if (confirmVerification) AlertDialog({ confirmVerification = false }, { TextButton({ confirmVerification = false; admin.verified() }) { Text("Mark verified") } }, Modifier, { TextButton({ confirmVerification = false }) { Text("Cancel") } }, title = { Text("Mark visually verified?") }, text = { Text("Confirm that this restart-required change visibly appeared in the current runtime.") })
    }
}

/**
 * Maps known category ids to icons. Any other id, including an empty one, gets the generic
 * settings icon.
 */
internal fun categoryIcon(id: String) = when (id) {
    "network" -> Icons.Filled.Wifi
    "updates" -> Icons.Filled.SystemUpdate
    "sounds" -> Icons.Filled.MusicNote
    "maintenance" -> Icons.Filled.Build
    "telegram" -> Icons.Filled.Chat
    "ai_models" -> Icons.Filled.AutoAwesome
    "control" -> Icons.Filled.Tune
    "api_keys" -> Icons.Filled.Key
    "app_sync" -> Icons.Filled.Sync
    "about" -> Icons.Filled.Info
    "debug" -> Icons.Filled.BugReport
    else -> Icons.Filled.Settings
}

/**
 * Called only when a page is open, which the non-null assertion depends on. The ColumnScope
 * receiver supplies the weight that lets the list fill the space left under the status lines.
 */
@Composable
private fun ColumnScope.AdminPage(admin: AdminController) {
    val page = admin.page!!
    // Keyed by page id, so opening a different category resets this to null, while recreation
    // keeps the value for the same category.
    val expanded = rememberSaveable(page.getString("id")) { mutableStateOf<String?>(null) }
    // Holds a card and action pair waiting for confirmation. This composable only reads and clears
    // it; setting it is left to the card item.
    val confirm = remember { mutableStateOf<Pair<JSONObject, JSONObject>?>(null) }
    var pendingAction by confirm
    val cards = page.rows("cards")
    // Called directly: the Compose compiler gives AdminCardItem no generic function-type bridge.
    val cardItem = AdminCardItem(cards, admin, expanded, confirm)
    // Items are keyed by card id, so card ids must be unique within a page.
    LazyColumn(
        Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) { items(cards.size, key = { cards[it].getString("id") }, itemContent = { cardItem(this, it) }) }
    // Confirm is disabled while the controller is busy or pending, so a submit cannot start on top
    // of another. The action must carry label and confirmation, or getString throws.
    pendingAction?.let { (card, action) -> AlertDialog({ pendingAction = null }, {
        TextButton({ pendingAction = null; admin.submit(card, action) }, enabled = !admin.busy && !admin.pending) { Text("Confirm") }
    }, Modifier, { TextButton({ pendingAction = null }) { Text("Cancel") } }, title = { Text(action.getString("label")) }, text = { Text(action.getString("confirmation")) }) }
}

/**
 * Picks one of four renderings in this order: readonly, toggle, choice, then a text field for
 * every other kind. Help and error text follow each of them.
 */
@Composable
internal fun AdminField(
    field: JSONObject,
    draft: AdminDraft,
    enabled: Boolean,
    error: String?,
    onEdit: () -> Unit
) {
    // A key missing from the draft renders as an empty string.
    val key = field.getString("id"); val value = draft.values[key].orEmpty()
    if (field.optBoolean("readonly")) { Text(field.getString("label"), style = MaterialTheme.typography.labelMedium); Text(value) }
    else if (field.getString("kind") == "toggle") Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The switch shows on only when the value equals on_value, which defaults to "on". Any
        // other value, including empty, shows off, and flipping writes on_value or off_value.
        Text(field.getString("label"), Modifier.weight(1f)); Switch(value == field.optString("on_value", "on"), {
            draft.set(key, if (it) field.optString("on_value", "on") else field.optString("off_value", "off")); onEdit()
        }, enabled = enabled, modifier = Modifier.testTag("admin-field-$key"))
    } else if (field.getString("kind") == "choice") {
        // The picker's open flag uses plain remember, so it closes after recreation.
        val expanded = remember { mutableStateOf(false) }; val choices = draft.options(field)
        Text(field.getString("label"), style = MaterialTheme.typography.labelLarge)
        OutlinedButton({ expanded.value = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("admin-field-$key"), enabled = enabled) {
            // Falls back to the raw value when no option matches, so a custom entry still shows.
            Text(choices.firstOrNull { it.optString("value") == value }?.optString("label") ?: value, Modifier.weight(1f))
            Icon(Icons.Filled.ExpandMore, contentDescription = null)
        }
        if (expanded.value) AlertDialog({ expanded.value = false }, { TextButton({ expanded.value = false }) { Text("Close") } }, title = { Text(field.getString("label")) }, text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) { items(choices, key = { it.getString("value") }) { option ->
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { draft.set(key, option.getString("value")); expanded.value = false; onEdit() }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(option.getString("label")); option.optString("details").takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) } }
                    if (option.optString("value") == value) Icon(Icons.Filled.Check, contentDescription = null)
                }
            } }
        })
        // The custom text box edits the same draft key as the picker, so typing replaces the
        // selected option.
        if (field.optBoolean("allow_custom")) OutlinedTextField(
            value, { draft.set(key, it); onEdit() }, Modifier.fillMaxWidth(), enabled = enabled,
            label = { Text("Custom value") }
        )
    } else {
        val kind = field.getString("kind")
        // The text box is locked while its key is marked for removal.
        val editable = enabled && key !in draft.clears
        OutlinedTextField(value, { draft.set(key, it); onEdit() }, Modifier.fillMaxWidth().testTag("admin-field-$key"), enabled = editable,
            label = { Text(field.getString("label")) },
            placeholder = { Text(field.optString("placeholder")) }, isError = error != null,
            visualTransformation = if (kind == "secret") PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = when (kind) {
                "secret" -> KeyboardType.Password
                "number" -> KeyboardType.Decimal
                "email" -> KeyboardType.Email
                else -> KeyboardType.Text
            }), singleLine = false, minLines = if (kind == "multiline") 3 else 1,
            maxLines = if (kind == "secret") 1 else 6)
        // Removal is offered only for a secret that allows clearing and already has a saved value.
        if (kind == "secret" && field.optBoolean("can_clear") && field.optBoolean("configured")) Row(verticalAlignment = Alignment.CenterVertically) {
            // Checking adds the key to clears, empties the value and reports an edit. Unchecking
            // only removes the key, leaving the field empty with no onEdit call.
            Checkbox(key in draft.clears, { value -> draft.clears = if (value) draft.clears + key else draft.clears - key
                if (value) { draft.set(key, ""); onEdit() } }, enabled = enabled)
            Text("Remove saved value")
        }
        // A missing bound prints a dash. For example, only min 0 gives "Range: 0 – —".
        if (kind == "number" && (field.has("min") || field.has("max"))) Text(
            "Range: ${field.optString("min", "—")} – ${field.optString("max", "—")}", style = MaterialTheme.typography.bodySmall
        )
    }
    // Help and error are appended for every field kind, readonly included.
    field.optString("help").takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Renders nothing unless the url parses with an http, https, mailto or tel scheme. A failed parse
 * gives a null uri, which is not in the set.
 */
@Composable internal fun AdminLink(label: String, url: String) {
    val context = LocalContext.current; var failed by remember { mutableStateOf(false) }
    val uri = runCatching { Uri.parse(url) }.getOrNull()
    if (uri?.scheme in setOf("http", "https", "mailto", "tel")) TextButton({
        // startActivity throws when no activity handles the intent. runCatching turns that into
        // the failure message, and a later successful tap clears it.
        failed = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isFailure
    }) { Text(label) }
    if (failed) Text("No app is available to open this link.", style = MaterialTheme.typography.bodySmall)
}

/*
 * Renders one admin card inside a lazy list. The card has a full-width header button and, only
 * when the shared expanded state holds this card's id, a body. The body shows help text,
 * information rows, grouped editable fields, an optional connection hint, links, action buttons
 * and a form-level error. One draft from admin.draft(id) feeds the header, the field filter, every
 * field and the Submit check. Inputs and actions are turned off while admin.busy or admin.pending
 * is set, and every action click is given the shared confirm state.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Draws the card at the given index of items, for a lazy list. The expanded state holds a single
 * id, so at most one card shows its body.
 */
internal class AdminCardItem(
    private val items: List<JSONObject>,
    private val admin: AdminController,
    private val expanded: MutableState<String?>,
    private val confirm: MutableState<Pair<JSONObject, JSONObject>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid index into items. A card without an "id" string throws here.
        val card = items[index]
        val id = card.getString("id")
        // The draft is fetched on every composition of this card. The same object goes to the
        // header, the visibility filter, each AdminField and the dirty check, so all of them read
        // one per-card state.
        val draft = admin.draft(id)
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            TextButton(
                onClick = AdminPageToggleSection(id, expanded),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("admin-card-$id"),
                content = { AdminPageSectionHeader(card, draft, id, expanded)(this) },
            )
            // The body composes only when the expanded value equals this id. A null value shows
            // the header alone.
            if (expanded.value == id) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // org.json optString returns an empty string for a missing key, so absent or
                    // whitespace-only help draws nothing.
                    val help = card.optString("help").takeIf { it.isNotBlank() }
                    if (help != null) {
                        Text(help, style = MaterialTheme.typography.bodySmall)
                    }
                    card.rows("information").forEach { item ->
                        Text(item.getString("label"), style = MaterialTheme.typography.labelMedium)
                        // A row with a non-empty url becomes a link labelled by its value;
                        // otherwise the value is plain text. A row without a label throws.
                        if (item.optString("url").isNotEmpty()) {
                            AdminLink(item.optString("value"), item.getString("url"))
                        } else {
                            Text(item.optString("value"))
                        }
                    }
                    // A group heading is shown only when the group changes from the previous field
                    var group = ""
                    card.rows("fields")
                        .filter(draft::visible)
                        .forEach { field ->
                            val fieldGroup = field.optString("group")
                            // Hidden fields are filtered out first, so they never affect grouping.
                            // Fields grouped A, A, B, none, B show headings A, B, then B again,
                            // because an ungrouped field resets group to empty.
                            if (fieldGroup.isNotEmpty() && fieldGroup != group) {
                                Text(fieldGroup, style = MaterialTheme.typography.titleMedium)
                            }
                            // The key ties each AdminField's composition state to its field id
                            // when the filtered list changes.
                            key(field.getString("id")) {
                                AdminField(
                                    field = field,
                                    draft = draft,
                                    enabled = !admin.busy && !admin.pending,
                                    error = admin.fieldErrors[field.getString("id")],
                                    onEdit = AdminPageClearFieldError(admin, field),
                                )
                            }
                            group = fieldGroup
                        }
                    // The hint is shown only when connection_hint is a JSON object. Its url falls
                    // back to an empty string.
                    val hint = card.optJSONObject("connection_hint")
                    if (hint != null) {
                        Text(
                            "If the connection changes, use ${hint.optString("url")} or the frame's IP in Connection settings.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    card.rows("links").forEach { AdminLink(it.optString("label"), it.optString("url")) }
                    // An action is enabled only if admin is neither busy nor pending and its
                    // enabled flag is not false; an absent flag counts as true. The dirty check
                    // applies only to the exact label Submit.
                    card.rows("actions").forEach { action ->
                        // "Submit" stays disabled until the draft has changes
                        val enabled = !admin.busy && !admin.pending && action.optBoolean("enabled", true) &&
                            (action.optString("label") != "Submit" || draft.dirty)
                        Button(
                            onClick = AdminPageActionClick(action, card, admin, confirm),
                            modifier =
                                Modifier.fillMaxWidth().heightIn(min = 52.dp)
                                    .testTag("admin-action-$id-${action.getString("id")}"),
                            enabled = enabled,
                            content = { AdminPageActionLabel(action)(this) },
                        )
                    }
                    // The "form" entry of fieldErrors is drawn once, below all actions, in the
                    // error color.
                    admin.fieldErrors["form"]?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

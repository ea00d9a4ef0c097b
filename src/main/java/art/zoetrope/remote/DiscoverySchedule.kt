/*
 * Tracks discovered entries by key and decides which one to resolve next, allowing only one
 * outstanding attempt. found makes new entries due immediately. next picks the earliest due entry
 * and issues a ticketed attempt with a deadline. complete records the outcome and sets the next
 * due time: a fixed refresh delay after success, or a doubling retry delay after failure.
 */
package art.zoetrope.remote

internal class DiscoverySchedule<T>(
    private val retryDelayMs: Long = 3_000L,
    private val refreshDelayMs: Long = 15_000L,
    private val timeoutMs: Long = 10_000L
) {
    data class Attempt<T>(
        val ticket: Long,
        val key: String,
        val value: T,
        val deadline: Long,
        internal val revision: Long
    )

    private data class Entry<T>(
        var value: T,
        var due: Long,
        val revision: Long,
        var failures: Int = 0
    )

    private val entries = linkedMapOf<String, Entry<T>>()
    private var current: Attempt<T>? = null
    /**
     * Supplies both entry revisions and attempt tickets, so no two values it hands out are equal.
     */
    private var sequence = 0L

    fun clear() {
        entries.clear()
        current = null
    }

    fun found(key: String, value: T, nowMs: Long) {
        val existing = entries[key]
        if (existing == null) {
            entries[key] = Entry(value, nowMs, ++sequence)
        } else {
            existing.value = value
        }
    }

    fun lost(key: String) {
        entries.remove(key)
    }

    fun next(nowMs: Long): Attempt<T>? {
        current?.let {
            // An attempt past its deadline is recorded as a failure before a new one is chosen.
            if (nowMs < it.deadline) return null
            complete(it.ticket, nowMs, false)
        }
        val candidate = entries.entries
            .filter { it.value.due <= nowMs }
            .minByOrNull { it.value.due } ?: return null
        return Attempt(
            ticket = ++sequence,
            key = candidate.key,
            value = candidate.value.value,
            deadline = nowMs + timeoutMs,
            revision = candidate.value.revision
        ).also { current = it }
    }

    fun complete(ticket: Long, nowMs: Long, successful: Boolean): Boolean {
        val attempt = current ?: return false
        if (attempt.ticket != ticket) return false
        current = null
        // A key that was lost and found again has a new revision, so the old attempt's result is
        // dropped, though current is still cleared.
        val entry = entries[attempt.key]?.takeIf { it.revision == attempt.revision } ?: return false
        entry.failures = if (successful) 0 else (entry.failures + 1).coerceAtMost(4)
        // With the defaults, failures 1 to 4 give 3 s, 6 s, 12 s and 24 s; failures stop at 4, so
        // later failures repeat 24 s.
        entry.due = nowMs + if (successful) refreshDelayMs else
            (retryDelayMs * (1L shl (entry.failures - 1))).coerceAtMost(30_000L)
        return true
    }
}

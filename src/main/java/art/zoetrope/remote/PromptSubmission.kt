package art.zoetrope.remote

/** Prompt values built from dictation and microphone actions. */
object PromptSubmission {
    /** Appends trimmed dictation to the existing prompt. */
    fun dictated(existing: String, result: String?): String {
        // Null, empty or whitespace-only dictation leaves the prompt unchanged.
        val dictation = result?.trim()?.takeIf { it.isNotEmpty() } ?: return existing
        // "hi  " plus " there " gives "hi there". An empty prompt yields the dictation with no
        // leading space.
        return listOf(existing.trimEnd(), dictation)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /** Turns the microphone on; other actions also clear the prompt and set the person. */
    fun microphone(action: String, person: String): Map<String, String> =
        if (action == "ask_zoe") mapOf("mic" to "on") else
            mapOf("prompt_text" to "", "mic" to "on", "person_name" to person)
}

/*
 * Accepts names of 1 to 120 code points after trimming, with no characters below 0x20.
 */
package art.zoetrope.remote

object PhotoRules {
    fun validName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.codePointCount(0, trimmed.length) in 1..120 && trimmed.none { it.code < 0x20 }
    }
}

/*
 * Frame dimensions, each checked on construction to be 1 to 4096 pixels. ratio is width divided by
 * height.
 */
package art.zoetrope.remote

data class PhotoSize(val width: Int, val height: Int) {
    val ratio get() = width.toFloat() / height

    init {
        require(width in 1..4096 && height in 1..4096) { "Invalid photo size from the Zoetrope." }
    }
}

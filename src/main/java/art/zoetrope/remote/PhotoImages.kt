/*
 * Turns a picked photo into a size-bounded sRGB bitmap, and then into cropped, letterboxed output.
 * load copies the content URI into a temporary cache file with a 64 MB cap, decodes it with
 * downscaling, and deletes the copy afterwards. render draws the crop region scaled to fit the
 * target size on a black background. jpeg and preview both go through render, and jpeg steps down
 * the quality until the bytes fit the frame's limit.
 */
package art.zoetrope.remote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

object PhotoImages {
    /**
     * The cap on bytes copied from the source stream, 64 MiB, is checked during the copy in load.
     */
    private const val MAX_SOURCE_BYTES = 64L * 1024 * 1024

    fun load(context: Context, uri: Uri): Bitmap {
        // Each load writes to its own randomly named file in this folder, so separate loads never
        // write to the same copy.
        val directory = File(context.cacheDir, "photo_imports").apply { mkdirs() }
        val temporary = File(directory, UUID.randomUUID().toString())
        try {
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "This photo could not be opened." }
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // The total is checked before each chunk is written, so an oversized
                        // source fails early and the finally block removes the partial copy.
                        if (total > MAX_SOURCE_BYTES) {
                            throw IllegalArgumentException("Choose a photo smaller than 64 MB.")
                        }
                        output.write(buffer, 0, count)
                    }
                }
            }
            // Decoding runs inside try, so the temporary file is deleted whether decoding succeeds
            // or throws.
            return decode(temporary)
        } finally {
            temporary.delete()
        }
    }

    fun decode(file: File): Bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
        val sourceWidth = info.size.width
        val sourceHeight = info.size.height
        require(sourceWidth > 0 && sourceHeight > 0) { "Invalid image." }
        // Downscale only: longest side at most 4096 px and at most 8 megapixels in total.
        val targetScale = minOf(1.0, 4096.0 / maxOf(sourceWidth, sourceHeight),
            sqrt(8_000_000.0 / (sourceWidth.toDouble() * sourceHeight)))
        // Example: for a 6000 x 4000 source, the 4096 px limit gives 0.683 and the pixel limit
        // gives sqrt(8e6/24e6) ≈ 0.577, so the image decodes at 3464 x 2309.
        decoder.setTargetSize(max(1, (sourceWidth * targetScale).roundToInt()),
            max(1, (sourceHeight * targetScale).roundToInt()))
        // A software bitmap can be drawn onto the software Canvas in render and compressed in
        // jpeg.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
    }

    fun rotate(source: Bitmap): Bitmap {
        val rotation = Matrix().apply { postRotate(90f) }
        // Rotates by 90 degrees, which swaps width and height. The true argument filters the
        // resampled pixels.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, rotation, true)
    }

    fun render(source: Bitmap, region: CropRegion, size: PhotoSize): Bitmap {
        // The crop must sit inside the bitmap, with 0.1 px of float slack allowed on the right and
        // bottom edges.
        require(region.width > 0 && region.height > 0 && region.left >= 0 && region.top >= 0 &&
            region.left + region.width <= source.width + 0.1f &&
            region.top + region.height <= source.height + 0.1f) { "Invalid crop. Adjust it again." }
        val result = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.BLACK)
        // The smaller factor fits the whole region and leaves black bars. Example: a 400 x 400
        // region drawn into 800 x 600 gets scale 1.5, drawn as 600 x 600 with offsetX 100 and
        // offsetY 0.
        val scale = minOf(size.width / region.width, size.height / region.height)
        val offsetX = (size.width - region.width * scale) / 2f
        val offsetY = (size.height - region.height * scale) / 2f
        canvas.save()
        // The clip keeps source pixels outside the crop from spilling into the bars.
        canvas.clipRect(offsetX, offsetY, offsetX + region.width * scale, offsetY + region.height * scale)
        // Translating before scaling maps source point (left, top) to (offsetX, offsetY).
        canvas.translate(offsetX - region.left * scale, offsetY - region.top * scale)
        canvas.scale(scale, scale)
        canvas.drawBitmap(source, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
        return result
    }

    fun jpeg(source: Bitmap, region: CropRegion, config: PhotoConfig): ByteArray {
        val rendered = render(source, region, config.size)
        try {
            // Tries quality 92, then 85, then 75, and returns the first encoding within
            // config.maxBytes. If none fits, it throws.
            for (quality in listOf(92, 85, 75)) {
                val output = ByteArrayOutputStream()
                check(rendered.compress(Bitmap.CompressFormat.JPEG, quality, output)) { "Could not prepare this photo." }
                val bytes = output.toByteArray()
                if (bytes.size <= config.maxBytes) return bytes
            }
            error("The cropped photo exceeds this frame's upload limit.")
        } finally {
            // The rendered bitmap is recycled on every path, including the throws, because only
            // the bytes are returned.
            rendered.recycle()
        }
    }

    fun preview(source: Bitmap, region: CropRegion, size: PhotoSize): Bitmap {
        // Previews are limited to 960 px on the longest side.
        val scale = minOf(1f, 960f / maxOf(size.width, size.height))
        return render(source, region,
            PhotoSize(max(1, (size.width * scale).roundToInt()), max(1, (size.height * scale).roundToInt())))
    }
}

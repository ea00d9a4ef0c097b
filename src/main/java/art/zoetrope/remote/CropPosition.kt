package art.zoetrope.remote

data class CropPosition(
    val zoom: Float = 1f,
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
) {
    // Largest frame of the given aspect ratio, shrunk by zoom and kept inside the image.
    fun region(width: Int, height: Int, ratio: Float): CropRegion {
        // Both checks throw IllegalArgumentException on zero, negative or non-finite input, before
        // any division can produce NaN or infinity.
        require(width > 0 && height > 0 && ratio.isFinite() && ratio > 0f)
        require(zoom.isFinite() && centerX.isFinite() && centerY.isFinite())
        val safeZoom = zoom.coerceIn(1f, 5f)
        // This is the widest frame of the given ratio that fits, divided by zoom. For example,
        // 1000x500 with ratio 1 and zoom 2 gives min(1000, 500) / 2 = 250.
        val frameWidth = minOf(width.toFloat(), height * ratio) / safeZoom
        val frameHeight = frameWidth / ratio
        // This clamps the centre so the frame stays inside the image. With a 250 frame and centerX
        // 0.9, the point 900 is clamped into 125..875, so it becomes 875 and left is 750.
        val centerPointX = (centerX * width).coerceIn(frameWidth / 2f, width - frameWidth / 2f)
        val centerPointY = (centerY * height).coerceIn(frameHeight / 2f, height - frameHeight / 2f)
        return CropRegion(
            left = centerPointX - frameWidth / 2f,
            top = centerPointY - frameHeight / 2f,
            width = frameWidth,
            height = frameHeight,
        )
    }

    /**
     * Returns a position rebuilt from the clamped region, so the centre fractions are ones that
     * region() would not need to move.
     */
    fun clamped(width: Int, height: Int, ratio: Float): CropPosition {
        val region = region(width, height, ratio)
        return CropPosition(
            zoom.coerceIn(1f, 5f),
            (region.left + region.width / 2f) / width,
            (region.top + region.height / 2f) / height,
        )
    }
}

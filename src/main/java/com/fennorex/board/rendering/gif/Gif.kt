package com.fennorex.board.rendering.gif

import com.fennorex.FennoRex
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

/**
 * A gif from a URL or the plugin's images folder, decoded into board bytes per frame with each
 * frame's delay in milliseconds. Loading runs on the thread pool; until it succeeds there are no
 * frames and the sizes are 0.
 */
class Gif(private val properties: GifProperties, private val plugin: FennoRex) {

    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set
    @Volatile var delays: List<Long> = emptyList()
        private set
    /** Set last, so a reader that sees frames also sees their sizes and delays. */
    @Volatile var frames: List<ByteArray> = emptyList()
        private set

    init {
        plugin.submitToThreadPool {
            try {
                load()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun load() {
        val name = properties.gifName
        if (name.startsWith("http:/") || name.startsWith("https:/")) {
            URL(name).openStream().use { decode(it) }
        } else {
            val file = File(plugin.boardConfigManager.imagesDirectory, name)
            if (file.isFile) decode(file)
        }
    }

    /** The source is an InputStream or a File, as ImageIO.createImageInputStream takes. */
    private fun decode(source: Any) {
        val input = ImageIO.createImageInputStream(source) ?: return
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        try {
            reader.input = input
            val count = reader.getNumImages(true)
            if (count <= 0) return
            // Frames are drawn onto a canvas of the gif's logical screen, since a frame may cover
            // only part of it.
            val screen = reader.streamMetadata?.getAsTree("javax_imageio_gif_stream_1.0")?.let {
                (it as IIOMetadataNode).getElementsByTagName("LogicalScreenDescriptor").item(0) as IIOMetadataNode?
            }
            val screenWidth = screen?.getAttribute("logicalScreenWidth")?.toIntOrNull()?.takeIf { it > 0 } ?: reader.getWidth(0)
            val screenHeight = screen?.getAttribute("logicalScreenHeight")?.toIntOrNull()?.takeIf { it > 0 } ?: reader.getHeight(0)
            var canvas = BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB)
            val gifWidth = if (properties.width != 0) properties.width else screenWidth
            val gifHeight = if (properties.height != 0) properties.height else screenHeight

            val newFrames = ArrayList<ByteArray>(count)
            val newDelays = ArrayList<Long>(count)
            for (i in 0..<count) {
                val frame = reader.read(i)
                val metadata = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
                val descriptor = metadata.getElementsByTagName("ImageDescriptor").item(0) as IIOMetadataNode?
                val control = metadata.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode?
                val x = descriptor?.getAttribute("imageLeftPosition")?.toIntOrNull() ?: 0
                val y = descriptor?.getAttribute("imageTopPosition")?.toIntOrNull() ?: 0
                val disposal = control?.getAttribute("disposalMethod")
                // Delays are in hundredths of a second; like browsers, 0 or 1 plays as 100 ms,
                // which also keeps the renderer's catch-up loop from spinning on zero delays.
                val delay = control?.getAttribute("delayTime")?.toLongOrNull() ?: 0L
                val previous = if (disposal == "restoreToPrevious") copy(canvas) else null

                val graphics = canvas.createGraphics()
                graphics.drawImage(frame, x, y, null)
                newFrames.add(plugin.converter.imageToBytes(canvas, gifWidth, gifHeight, properties.renderProperties))
                newDelays.add(if (delay < 2) 100L else delay * 10)

                // The disposal method says what the next frame is drawn over.
                if (disposal == "restoreToBackgroundColor") {
                    graphics.background = Color(0, 0, 0, 0)
                    graphics.clearRect(x, y, frame.width, frame.height)
                }
                graphics.dispose()
                if (previous != null) canvas = previous
            }
            width = gifWidth
            height = gifHeight
            delays = newDelays
            frames = newFrames
        } finally {
            reader.dispose()
            input.close()
        }
    }

    private fun copy(image: BufferedImage): BufferedImage {
        val copy = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
        copy.createGraphics().apply { drawImage(image, 0, 0, null) }.dispose()
        return copy
    }
}

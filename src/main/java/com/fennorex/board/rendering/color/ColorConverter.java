/*
 * Maps colors and images to palette bytes using one of two palettes, chosen per call by the render
 * properties' advanced-palette flag. initialize builds both palettes in parallel on the plugin's
 * thread pool and blocks until both are done, so it has to finish before any conversion, because
 * both fields start null. imageToBytes resizes an image to the target size, optionally applies
 * ordered dithering, and turns each pixel into a palette byte, row by row. cropImage cuts a 128 by
 * 128 tile out of such a byte array.
 */
package com.fennorex.board.rendering.color;

import com.fennorex.FennoRex;
import com.fennorex.board.rendering.RenderProperties;
import com.fennorex.utility.mapcolor.MapColorPalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class ColorConverter {

    private final FennoRex plugin;
    private MapColorPalette advancedPalette = null;
    private MapColorPalette bukkitPalette = null;
    public ColorConverter(FennoRex plugin) {this.plugin = plugin;}

    public void initialize() {
        // The null checks let a repeated initialize reuse already loaded palettes instead of
        // reading the palettes directory again.
        RunnableFuture<Void> bukkitPaletteTask = new FutureTask<>(() -> {
            if (bukkitPalette == null) {
                bukkitPalette = new MapColorPalette(false, plugin.getBoardConfigManager().getPalettesDirectory());
            }
        }, null);
        RunnableFuture<Void> advancedPaletteTask = new FutureTask<>(() -> {
            if (advancedPalette == null) {
                advancedPalette = new MapColorPalette(true, plugin.getBoardConfigManager().getPalettesDirectory());
            }
        }, null);

        plugin.submitToThreadPool(bukkitPaletteTask);
        plugin.submitToThreadPool(advancedPaletteTask);

        try {
            // Blocks the calling thread until both tasks finish; an interrupt or a failure in
            // either palette build is rethrown unchecked.
            bukkitPaletteTask.get();
            advancedPaletteTask.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public byte colorToByte(Color color, RenderProperties renderProperties) {
        MapColorPalette palette = renderProperties.getAdvancedPalette() ? advancedPalette : bukkitPalette;
        return palette.getColorMapData().getColor(color);
    }

    public byte[] imageToBytes(BufferedImage image, int width, int height, RenderProperties renderProperties) {
        if (image == null) {
            return null;
        }

        MapColorPalette palette = renderProperties.getAdvancedPalette() ? advancedPalette : bukkitPalette;

        // Either way the result is a new ARGB image of exactly width by height; area averaging is
        // only used when the source is larger in some dimension.
        if (image.getWidth() > width || image.getHeight() > height) {
            final Image img = image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);

            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.drawImage(img, 0, 0, width, height, null);
            graphics.dispose();
        } else {
            final BufferedImage img = image;

            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.drawImage(img, 0, 0, width, height, null);
            graphics.dispose();
        }

        if (renderProperties.getDithering()) {

        // Ordered dithering with an 8x8 threshold map
        for (int horizontal = 0; horizontal < image.getWidth(); horizontal++) {
            for (int vertical = 0; vertical < image.getHeight(); vertical++) {
                Color c = new Color(image.getRGB(horizontal, vertical), true);
                // Fully transparent pixels are skipped; every dithered pixel is written back fully
                // opaque, since the three-argument Color has alpha 255.
                if (c.getAlpha() != 0) {
                    // The index advances by 8 per column, so pixel (9, 2) uses entry 2 plus 8,
                    // which is 10. Scaling by 255/8 turns an entry of 0.5 into an offset of
                    // 15.9375 added equally to red, green and blue.
                    float d = ditherMap[vertical % 8 + (horizontal % 8) * 8];
                    d *= 255.0F / 8.0F;

                    int r = Math.max(Math.min(Math.round(c.getRed() + d), 255), 0);
                    int g = Math.max(Math.min(Math.round(c.getGreen() + d), 255), 0);
                    int b = Math.max(Math.min(Math.round(c.getBlue() + d), 255), 0);
                    image.setRGB(horizontal, vertical, new Color(r, g, b).getRGB());
                }

            }
        }
        }

        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Pixels come out row-major with the image width as stride, so byte index x plus y times
        // width matches the layout drawOnImage and cropImage read.
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());

        byte[] result = new byte[image.getWidth() * image.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            result[i] = (palette.getColorMapData().getColor(new Color(pixels[i], true)));
        }

        image.flush();

        return result;
    }

    public byte[] cropImage(byte[] bytes, int x, int y, int imageWidth) {
        // The buffer holds one 128 by 128 tile; zero source bytes are not copied, so those
        // positions stay zero.
        byte[] buffer = new byte[16384];
        for (int x2 = 0; x2 < 128; x2 += 1) {
            for (int y2 = 0; y2 < 128; y2 += 1) {
                final int yValue = y + y2;
                final int xValue = x + x2;
                // The caller must keep x plus 128 within imageWidth and the last row within the
                // array, since no bounds are checked here.
                final byte color = bytes[yValue * imageWidth + xValue];
                if (color != 0) {
                    if (buffer[y2 * 128 + x2] != color) {
                        buffer[y2 * 128 + x2] = color;
                    }
                }

            }
        }

        return buffer;
    }

    /**
     * Read in imageToBytes as an 8 by 8 grid indexed by vertical plus eight times horizontal, each
     * value scaled by 255/8 before use.
     */
    private final float[] ditherMap = new float[]{

            -0.484375f, 0.265625f, -0.296875f, 0.453125f,
            -0.4375f, 0.3125f, -0.25f, 0.5f,

            0.015625f, -0.234375f, 0.203125f, -0.046875f,
            0.0625f, -0.1875f, 0.25f, 0.0f,

            -0.359375f, 0.390625f, -0.421875f, 0.328125f,
            -0.3125f, 0.4375f, -0.375f, 0.375f,

            0.140625f, -0.109375f, 0.078125f, -0.171875f,
            0.1875f, -0.0625f, 0.125f, -0.125f,

            -0.453125f, 0.296875f, -0.265625f, 0.484375f,
            -0.46875f, 0.28125f, -0.28125f, 0.46875f,

            0.046875f, -0.203125f, 0.234375f, -0.015625f,
            0.03125f, -0.21875f, 0.21875f, -0.03125f,

            -0.328125f, 0.421875f, -0.390625f, 0.359375f,
            -0.34375f, 0.40625f, -0.40625f, 0.34375f,

            0.171875f, -0.078125f, 0.109375f, -0.140625f,
            0.15625f, -0.09375f, 0.09375f, -0.15625f
    };
}

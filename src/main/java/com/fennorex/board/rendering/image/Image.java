/*
 * Loads one picture, either from an http or https URL or from the images folder inside the
 * plugin's data folder, and turns it into a byte array through the plugin's converter at a
 * configured or native size. The first load runs on the plugin's thread pool, so the bytes and
 * size stay empty until it finishes. When refresh is set, a RepeatableTask then reloads the
 * picture with a delay and period of refreshTime * 20. Readers poll getImageVersion and fetch the
 * bytes and size again only when it moves. clear() also cancels a refresh task that is created
 * after it ran.
 */
package com.fennorex.board.rendering.image;

import com.fennorex.FennoRex;
import com.fennorex.board.rendering.RenderProperties;
import com.fennorex.utility.Clearable;
import com.fennorex.utility.RepeatableTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class Image implements Clearable {

	private byte[] imageBytes = null;

	/**
	 * Zero means take that dimension from the loaded picture.
	 */
	private final int width;
	private final int height;
	/**
	 * Size of the bytes held in imageBytes; stays 0 until the first successful load.
	 */
	private int realWidth = 0;
	private int realHeight = 0;

	private final boolean refresh;
	private final long refreshTime;
	private final RenderProperties renderProperties;
	private final String imageName;
	private final FennoRex plugin;

	/**
	 * Starts at 0 and rises by one each time imageBytes is replaced.
	 */
	private final AtomicLong imageVersion = new AtomicLong();

	public volatile RepeatableTask task = null;
	private volatile boolean cleared = false;

	public Image(ImageProperties imageProperties, FennoRex plugin) {

		this.width = imageProperties.getWidth();
		this.height = imageProperties.getHeight();
		this.refresh = imageProperties.getRefresh();
		this.refreshTime = imageProperties.getRefreshTime();
		this.renderProperties = imageProperties.getRenderProperties();
		this.imageName = imageProperties.getImageName();
		this.plugin = plugin;

		imageVersion.set(0L);

		plugin.submitToThreadPool(() -> {
			initImage();
			if (refresh) {
				// For refreshTime 5, both the delay and the period passed are 100.
				task = new RepeatableTask(plugin, refreshTime * 20L,
						refreshTime * 20L, true) {

					@Override
					public void runTask() {
						initImage();
					}
				};
				// clear() may have run while the first load was still going.
				if (cleared) task.cancel();
			}
		});
	}

	public long getImageVersion() {
		return imageVersion.get();
	}

	/**
	 * Null until the first successful load.
	 */
	public byte[] getImage() {
		return imageBytes;
	}
	public int getWidth() {
		return realWidth;
	}

	public int getHeight() {
		return realHeight;
	}

	/**
	 * If the read fails or ImageIO finds no reader, loadedImage stays null and the previous bytes
	 * and version are kept.
	 */
	private void initImage() {
		BufferedImage loadedImage = null;

		if (imageName.startsWith("http:/") || imageName.startsWith("https:/")) {
			try {
				loadedImage = ImageIO.read(new URL(imageName));
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			File imageFile = new File(
					plugin.getDataFolder()
							+ File.separator + "images"
							+ File.separator + imageName);
			// A missing file or a directory leaves loadedImage null without printing anything.
			if (imageFile.exists() && !imageFile.isDirectory()) {
				try {
					loadedImage = ImageIO.read(imageFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (loadedImage != null) {
			// Example: width 0 and height 64 with a 200 by 100 picture give a 200 by 64 result.
			int newWidth = ((width != 0) ? width : loadedImage.getWidth());
			int newHeight = ((height != 0) ? height : loadedImage.getHeight());

			boolean changed = (imageBytes == null
					|| newWidth != realWidth
					|| newHeight != realHeight);

			byte[] newBytes = plugin.getConverter().imageToBytes(loadedImage, newWidth, newHeight, renderProperties);

			// The version is bumped only when the size or the content differs, so a refresh that
			// yields identical bytes does not trigger a redraw. The size is replaced together with the
			// bytes.
			if (changed || !Arrays.equals(newBytes, imageBytes)) {
				realWidth = newWidth;
				realHeight = newHeight;
				imageBytes = newBytes;
				imageVersion.incrementAndGet();
			}
		}
	}

	@Override
	public void clear() {
		cleared = true;
		if (task != null) task.cancel();
	}
}

/*
 * Plays a cached animated GIF by advancing the frame index against per-frame delays using
 * wall-clock time. initialize reads options and looks up the Gif by name, size and render
 * properties. getNextFrame catches up on elapsed time, and isChanged throttles redraws to every
 * other tick unless "fast" is set.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.Pausable
import com.fennorex.board.rendering.gif.Gif
import com.fennorex.board.rendering.gif.GifProperties

class GifRenderer : BoardObject(), Pausable {
	private var gif: Gif? = null
	private var currentFrame = 0
	private var currentTime: Long = 0

	private var initialized = false

	private var playOnce = false
	private var fast = false
	private var skippedFrame = false
	private var reset = true

	private var paused = false

	override var pausedState: Boolean
		get() = paused
		set(value) {
			// Restarting the reference time on a pause toggle keeps paused time from being
			// replayed as catch-up frames.
			currentTime = System.currentTimeMillis()
			paused = value
		}

	override fun onSceneEnter() {
		if (reset) {
			currentFrame = 0
			initialized = false
		}
	}

	override fun initialize() {
		pausedState = getBoolean("paused")
		playOnce = getBoolean("playonce", playOnce)
		fast = getBoolean("fast", fast)
		reset = getBoolean("reset", reset)
		val gifWidth = getInt("width", 0)
		val gifHeight = getInt("height", 0)
		// Without a "gif" key, gif stays null and nothing is rendered.
		gif = plugin.gifCache[GifProperties(getString("gif") ?: return, gifWidth, gifHeight, boardView.renderProperties)]
	}

	override fun getNextFrame(): ByteArray? {
		val gif = gif ?: return null
		width = gif.width
		height = gif.height
		val frames = gif.frames
		var frame: ByteArray? = null
		if (frames.isNotEmpty()) {
			if (!initialized) {
				currentTime = System.currentTimeMillis()
				initialized = true
			}
			if (!paused && !(playOnce && currentFrame == frames.lastIndex)) {
				// Late ticks advance several frames at once, for example with 100 ms delays and
				// 250 ms elapsed, two frames are advanced and currentTime moves 200 ms.
				while (currentTime + gif.delays[currentFrame] <= System.currentTimeMillis()) {
					currentTime += gif.delays[currentFrame]
					if (currentFrame >= frames.lastIndex) {
						currentFrame = if (playOnce) frames.lastIndex else 0
					} else {
						currentFrame += 1
					}
				}
			}
			frame = frames[currentFrame]
		}
		return frame
	}

	override fun isChanged(): Boolean {
		val gif = gif ?: return false
		if (!paused && !(playOnce && currentFrame >= gif.frames.lastIndex)) {
			if (fast) {
				return true
			} else {
				// Without "fast", only every second tick reports a change
				skippedFrame = !skippedFrame
				return skippedFrame
			}
		}
		return false
	}
}

/*
 * Maps a board object type name to a new instance, returning null for unknown names. "musicplayer"
 * yields a MusicPlayer only when the NoteBlockAPI plugin is enabled, otherwise null.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.BoardObjectProvider

import org.bukkit.Bukkit

class DefaultBoardObjectProvider : BoardObjectProvider {

	override fun getBoardObject(boardObjectName: String): BoardObject? {
		// Each call constructs a fresh object, so no instance is shared between callers.
		return when (boardObjectName) {
			"button" -> BoardButton()
			"background" -> BackgroundRenderer()
			"head2d" -> Head2DRenderer()
			"head3d" -> Head3DRenderer()
			"skin3d" -> Skin3DRenderer()
			"delayedfunctiontimer" -> DelayedFunctionTimer()
			"pixeltext" -> PixelTextRenderer()
			"gif" -> GifRenderer()
			"text" -> TextRenderer()
			"scrollpane" -> ScrollPaneRenderer()
			"image" -> ImageRenderer()
			"randomfunctionpicker" -> RandomFunctionPicker()
			"autofontsizetext" -> AutoFontSizeTextRenderer()
			"repeatfunctiontimer" -> RepeatFunctionTimer()
			"musicplayer" -> if (Bukkit.getPluginManager().isPluginEnabled("NoteBlockAPI")) {
				MusicPlayer()
			} else null

			else -> null
		}
	}

}

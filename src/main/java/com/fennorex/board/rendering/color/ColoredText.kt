/*
 * Turns one line containing § colour codes into its visible text, with leading whitespace removed,
 * plus one colour per visible character. The constructor walks the raw string once, switching the
 * current colour at each code and assigning it to the characters that survive stripping.
 * hexToColor reads the twelve-character form that follows §x.
 */
package com.fennorex.board.rendering.color

import java.awt.Color

class ColoredText(baseText: String, defaultColor: Color) {

    val text: String
    val textColors: Array<Color>

    init {
        text = baseText.stripColor().replaceFirst(Regex("""^\s+"""), "")
        textColors = Array(text.length) { defaultColor }
        // Counts the leading whitespace that was trimmed: "§c  Hi" strips to "  Hi" and gives text
        // "Hi" with offset 2, so the two spaces are counted but not stored and H gets index 0 in
        // red.
        val charOffset = baseText.stripColor().length - text.length
        var currentColor = defaultColor
        var currentChar = 0
        var j = 0
        while (j < baseText.length) {
            // A lone § at the end is kept as an ordinary character, as stripColor keeps it.
            if (baseText[j] == '§' && j + 1 < baseText.length) {
                // The character after § is consumed as the code; codes not listed, including
                // upper-case letters, leave the colour unchanged.
                j++
                when (baseText[j]) {
                    '0' -> currentColor = TextColor.BLACK.color
                    '1' -> currentColor = TextColor.DARK_BLUE.color
                    '2' -> currentColor = TextColor.DARK_GREEN.color
                    '3' -> currentColor = TextColor.DARK_AQUA.color
                    '4' -> currentColor = TextColor.DARK_RED.color
                    '5' -> currentColor = TextColor.DARK_PURPLE.color
                    '6' -> currentColor = TextColor.GOLD.color
                    '7' -> currentColor = TextColor.GRAY.color
                    '8' -> currentColor = TextColor.DARK_GRAY.color
                    '9' -> currentColor = TextColor.BLUE.color
                    'a' -> currentColor = TextColor.GREEN.color
                    'b' -> currentColor = TextColor.AQUA.color
                    'c' -> currentColor = TextColor.RED.color
                    'd' -> currentColor = TextColor.LIGHT_PURPLE.color
                    'e' -> currentColor = TextColor.YELLOW.color
                    'f' -> currentColor = TextColor.WHITE.color
                    'r' -> currentColor = defaultColor
                    'x' -> {
                        // On a valid hex form the twelve following characters are skipped;
                        // otherwise only §x is consumed and the rest is read as ordinary codes and
                        // text.
                        hexToColor(baseText.substring(j + 1, minOf(j + 13, baseText.length)))?.let {
                            currentColor = it
                            j += 12
                        }
                    }
                }
            } else {
                // The index counts only characters left after stripping, so the colour mapping
                // relies on stripColor removing the same § pairs this loop skips.
                if (currentChar >= charOffset) {
                    textColors[currentChar - charOffset] = currentColor
                }
                currentChar++
            }
            j++
        }
    }

    private fun hexToColor(colorString: String): Color? {
        // Expects § followed by a hex digit, six times over: "§f§f§0§0§0§0" decodes to #ff0000,
        // while a wrong length or a missing § gives null.
        if (colorString.length != 12) {
            return null
        }
        for (i in 0..10 step 2) {
            if (colorString[i] != '§') {
                return null
            }
        }
        // A non-hex digit makes decode throw, which is reported as null.
        return try {
            Color.decode("#" + colorString.replace("§", ""))
        } catch (e: NumberFormatException) {
            null
        }
    }

}

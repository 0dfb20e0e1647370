/*
 * Contract for a message key: configuration path plus optional prefix.
 */
package com.fennorex.utility.text.messages

interface Text {
    fun getText(): String

    fun getPrefix(): Text?
}

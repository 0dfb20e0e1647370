/*
 * Something that can drop what it holds through clear().
 */
package com.fennorex.utility

interface Clearable {
    fun clear()
}

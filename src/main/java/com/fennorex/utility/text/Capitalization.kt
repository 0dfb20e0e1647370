/*
 * Three letter-case choices: the default case, all lowercase or all uppercase.
 */
package com.fennorex.utility.text

enum class Capitalization {
    DEFAULT, LOWERCASE, UPPERCASE
}

/*
 * Error texts named by configuration key, each sent behind the shared error prefix; the prefix
 * itself is the one entry read outside the error section.
 */
package com.fennorex.utility.text.messages

/**
 * message is the key below "messages.error." in the configuration; each is sent after the error
 * prefix.
 */
enum class ErrorMessage(val message: String) : Text {
    ERROR_PREFIX("errorprefix"),
    INVALID_COMMAND("invalid_command"),
    NO_PERMISSION("no_permission"),
    PLAYER_ONLY("player_only"),
    NOT_COMPLETED("not_completed"),
    INVALID_CHARACTER("invalid_character"),
    SAME_WORLD("same_world"),
    ONE_WIDE("one_wide"),
    HORIZONTAL_UNSUPPORTED("horizontal_unsupported"),
    POSITIONS_INCORRECT("positions_incorrect"),
    BOARD_EXISTS("board_exists"),
    BOARD_NOT_DELETABLE("board_not_deletable"),
    NOTFOUND("notfound");

    override fun getText(): String {
        // ERROR_PREFIX reads messages.errorprefix and the others read messages.error.KEY, so
        // NO_PERMISSION reads messages.error.no_permission.
        return if (this == ERROR_PREFIX) "messages.$message" else "messages.error.$message"
    }

    override fun getPrefix(): Text? {
        return if (this == ERROR_PREFIX) null else ERROR_PREFIX
    }
}

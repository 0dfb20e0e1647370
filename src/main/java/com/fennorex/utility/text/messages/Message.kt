/*
 * Enumerates message keys whose configuration paths are "messages." plus the key, so dotted keys
 * reach nested sections. Each constant except HELP names PREFIX as its prefix, which TextManager
 * looks up and sends ahead of the message.
 */
package com.fennorex.utility.text.messages

enum class Message(val message: String) : Text {
    /**
     * PREFIX reports itself as its own prefix too; TextManager calls getPrefix only once, so this
     * self-reference does not recurse.
     */
    PREFIX("prefix"),
    NAME_SELECT("name_select"),

    BOARD_NAME("board_name"),
    SELECTION_TOOL_NAME("selection.tool_name"),

    SELECTION_TOOL_GIVEN("selection.tool_given"),

    SELECTION_FIRST_POSITION_SET("selection.first_position_set"),
    SELECTION_SECOND_POSITION_SET("selection.second_position_set"),
    SELECTION_FIRST_POSITION_REMOVED("selection.first_position_removed"),
    SELECTION_SECOND_POSITION_REMOVED("selection.second_position_removed"),

    SELECTION_COMMAND_POSITION("%%__USER__%%"),

    SELECTION_COMPLETE("selection.complete"),
    SELECTION_COMPLETE_TEXT1("selection.complete_text1"),
    SELECTION_COMPLETE_TEXT2("selection.complete_text2"),

    BOARD_CREATED("board_created"),
    BOARD_TELEPORT("board_teleport"),

    DELETE_SELECT("delete.select"),
    DELETE_CONFIRM_MESSAGE("delete.confirm_message"),
    DELETE_CONFIRM_BOARDMESSAGE("delete.confirm_boardmessage"),
    DELETE_CONFIRM("delete.confirm"),
    DELETE_CANCEL("delete.cancel"),
    DELETE_COMPLETE("delete.complete"),

    RELOAD("reload"),

    RESET_SELECT("reset.select"),
    RESET_COMPLETE("reset.complete"),

    COORDINATES_SELECT("coordinates.select"),
    COORDINATES_COMPLETE("coordinates.complete"),

    HELP("help") {
        /**************************************/
        //  Overwrite default prefix property
        /**************************************/
        override fun getPrefix(): Text? {
            // Null makes TextManager send the help text with no prefix.
            return null
        }
    };

    /**************************************/
    //  Configuration path
    /**************************************/
    override fun getText(): String {
        // Example: DELETE_CONFIRM yields "messages.delete.confirm".
        return "messages.$message"
    }

    /**************************************/
    //  Prefix put in front of the message, null for none
    /**************************************/
    override fun getPrefix(): Text? {
        // Shared default for every constant that does not override it.
        return PREFIX
    }
}

/*
 * Turns a function name from board scripts into a new function object to run. Each call builds a
 * fresh instance, so no state is shared between runs.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction
import com.fennorex.board.scripting.BoardFunctionProvider

class DefaultBoardFunctionProvider : BoardFunctionProvider {

    /**
     * The match is exact and case-sensitive against these 15 lowercase keys, so "SwitchScene"
     * returns null just like any unknown name, and callers must handle that null.
     */
    override fun getBoardFunction(boardFunctionName: String): BoardFunction? = when (boardFunctionName) {
        "switchscene" -> SwitchSceneFunction()
        "switchplaybackstate" -> SwitchPlaybackStateFunction()
        "sendmessage" -> SendMessageFunction()
        "setplaybackstate" -> SetPlaybackStateFunction()
        "setenabledstate" -> SetEnabledStateFunction()
        "scrollchange" -> ScrollChangeFunction()
        "command" -> CommandFunction()
        "changeobjectparameters" -> ChangeObjectParametersFunction()
        "switchenabledstate" -> SwitchEnabledStateFunction()
        "playsound" -> PlaySoundFunction()
        "switchserver" -> SwitchServerFunction()
        "opencraftingtable" -> OpenCraftingTableFunction()
        "itembuy" -> ItemBuyFunction()
        "itemsell" -> ItemSellFunction()
        "openenchantingtable" -> OpenEnchantingTableFunction()
        else -> null
    }
}

package com.fennorex.bungee.data

class PlayerDataImplementation(val name: String) {

    // -1 until a server reports a counter; a server handed -1 keeps its own counter.
    var currentMap = -1
}

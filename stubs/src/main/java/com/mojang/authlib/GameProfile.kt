// Stand-in for Mojang's authlib GameProfile: a player's id, name and properties (skin textures).
package com.mojang.authlib

import com.mojang.authlib.properties.PropertyMap
import java.util.UUID

class GameProfile(val id: UUID, val name: String) {
    val properties = PropertyMap()
}

// Stand-in for Minecraft's net.minecraft.nbt (1.17+): an item's tag of named values.
package net.minecraft.nbt

class NBTTagCompound {
    private val values = HashMap<String, Any>()

    fun setInt(key: String, value: Int) { values[key] = value }
    fun setBoolean(key: String, value: Boolean) { values[key] = value }
    fun hasKey(key: String) = key in values
    /**
     * A key set with setBoolean gives 0 here even when it is true, whereas Minecraft stores
     * booleans as byte tags and getInt reads them as 1 or 0.
     */
    fun getInt(key: String) = values[key] as? Int ?: 0
    fun a(key: String, value: Int) = setInt(key, value)
    fun a(key: String, value: Boolean) = setBoolean(key, value)
    fun e(key: String) = hasKey(key)
}

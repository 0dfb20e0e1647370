package com.fennorex.utility

import org.bukkit.Bukkit

/**
 * Server versions with a packet implementation, in release order, so constants compare by age.
 */
enum class Version {
    v1_8_R3, v1_9_R2, v1_10_R1, v1_11_R1, v1_12_R1, v1_13_R2, v1_14_R1, v1_15_R1, v1_16_R1, v1_16_R2, v1_16_R3,
    v1_17_R1, v1_18_R1, v1_18_R2, v1_19_R1, v1_19_R1_1, v1_19_R2;

    fun higherOrEqual(version: Version): Boolean = this >= version

    companion object {
        private var currentVersion: Version? = null

        /**
         * Read once from the CraftBukkit package of the running server; 1.19.1 and 1.19.2 share
         * v1_19_R1 with 1.19 but have their own implementation.
         */
        @JvmStatic
        fun getCurrentVersion(): Version {
            currentVersion?.let { return it }
            val packageName = Bukkit.getServer().javaClass.`package`.name.split(".")[3]
            val bukkitVersion = Bukkit.getBukkitVersion()
            val version = if (packageName == "v1_19_R1" && !bukkitVersion.startsWith("1.19-")) v1_19_R1_1 else valueOf(packageName)
            currentVersion = version
            return version
        }
    }
}

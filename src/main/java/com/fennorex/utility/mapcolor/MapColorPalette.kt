package com.fennorex.utility.mapcolor

import com.fennorex.utility.Version
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import org.bukkit.Bukkit
import org.bukkit.ChatColor

class MapColorPalette(advancedPalettes: Boolean, paletteDirectory: File) {

    val colorMapData = MapColorSpaceData()

    init {
        var data: MapColorSpaceData? = null
        var loaded = false
        val version = Version.getCurrentVersion();
        // Newest matching threshold wins: e.g. v1_16_R3 is below v1_17_R1 but at least v1_16_R1,
        // so it loads "1_16"; anything older than v1_12_R1 falls back to "1_8_8".
        val targetFormat = if (version>= Version.v1_17_R1) "1_17" else if (version>= Version.v1_16_R1) "1_16" else if (version>= Version.v1_12_R1) "1_12" else "1_8_8"
        if(advancedPalettes) {
            data = MCSDBubbleFormat()
            try{
                // A missing resource gives null, leaving loaded false and only the console error
                // below.
                val input = MapColorPalette::class.java.getResourceAsStream("/com/fennorex/utility/mapcolor/map/map_$targetFormat.ib")
                if(input != null){
                    data.readFrom(input)
                    loaded = true
                }
            }catch(x: Throwable){
                x.printStackTrace()
            }
        }else{
            // Cached palette per format, e.g. "1_17.ib" inside paletteDirectory.
            val file = File(paletteDirectory.absolutePath + File.separator + targetFormat + ".ib")
            if(file.isFile){
                data = MCSDFlat()
                try {
                    BufferedInputStream(Files.newInputStream(file.toPath())).use { data.readFrom(it) }
                    loaded = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }else{
                // No cached palette yet: generate it from Bukkit and save it for next time
                try {
                    val generator = MCSDGenBukkit()
                    generator.generate()
                    data = generator
                    // Saving the generated data means the next start finds the file and reads it
                    // through MCSDFlat instead of generating again.
                    file.createNewFile()
                    FileOutputStream(file).use { generator.writeTo(it) }
                    loaded = true
                } catch (e: IOException) {
                    // A partly written file would be read on every later start, so it goes.
                    file.delete()
                    e.printStackTrace()
                }
            }
        }
        // data is always assigned before loaded is set true, so the non-null assertion holds on
        // this branch.
        if(loaded) colorMapData.readFrom(data!!)
        else Bukkit.getConsoleSender().sendMessage(ChatColor.RED.toString() + "[FennoRex] Error occurred in color data loading process.")
    }

}

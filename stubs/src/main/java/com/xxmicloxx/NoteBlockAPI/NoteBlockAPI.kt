// Stand-in for the NoteBlockAPI plug-in class; its song players schedule their notes under this plug-in.
package com.xxmicloxx.NoteBlockAPI

import org.bukkit.plugin.java.JavaPlugin

class NoteBlockAPI : JavaPlugin()

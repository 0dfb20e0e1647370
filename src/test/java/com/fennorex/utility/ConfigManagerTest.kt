package com.fennorex.utility

import com.fennorex.TestServer
import java.io.File
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

// Enable with a config.yml or language file that cannot be read, or a language file without a version.
@Timeout(300)
class ConfigManagerTest {
    // Both files are left as they are, and the bundled ones are used in their place.
    @Test
    fun unreadableFilesAreKept() {
        val config = "settings:\n  language: [unclosed\n"
        val language = "version: '17.6'\nmessages: {help: \"unclosed\n"
        TestServer(mapOf("config.yml" to config, "en_lang.yml" to language)).use { server ->
            assertTrue("/ib create <name>" in server.run("join Alice", "op Alice", "Alice /ib help"))
            assertEquals(config, File("plugins/FennoRex/config.yml").readText())
            assertEquals(language, File("plugins/FennoRex/en_lang.yml").readText())
        }
    }

    // It takes none of the older files' upgrade steps, and is stamped with the running version.
    @Test
    fun languageFileWithoutVersion() = TestServer(mapOf("en_lang.yml" to "messages:\n  help: 'just create'\n")).use {
        val language = YamlConfiguration.loadConfiguration(File("plugins/FennoRex/en_lang.yml"))
        assertEquals(listOf("17.6", "just create"), listOf(language.getString("version"), language.getString("messages.help")))
    }
}

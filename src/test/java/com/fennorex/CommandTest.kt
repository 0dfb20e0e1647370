/*
 * Runs console-style scripts on a test server, then searches the printed output for what each
 * command path sends.
 */
package com.fennorex

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// /fennorex help, unknown subcommands, the fennorex.admin permission, player-only subcommands and tab completion.
class CommandTest {
    @Test
    fun helpPermissionAndCompletion() = TestServer().use { server ->
        server.run("join Alice", "join Bob", "op Alice")
        assertTrue("/ib create <name>" in server.run("Alice /ib help"))
        assertTrue("Invalid command" in server.run("Alice /ib frobnicate"))
        assertTrue("Only players" in server.run("console ib create"))
        assertTrue("create" in server.run("tab Alice /fennorex cr"))
        val denied = server.run("Bob /fennorex help")
        // Bob never gets op, so he lacks fennorex.admin and sees the permission error instead of
        // the help text.
        assertTrue("/ib create <name>" !in denied && "permission" in denied, denied)
    }
}

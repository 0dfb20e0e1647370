package com.fennorex

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Job 2: /fennorex help, unknown subcommands, the fennorex.admin permission and tab completion.
class CommandTest {
    @Test
    fun helpPermissionAndCompletion() = TestServer().use { server ->
        server.run("join Alice", "join Bob", "op Alice")
        assertTrue("/ib create <name>" in server.run("Alice /ib help"))
        assertTrue("create" in server.run("tab Alice /fennorex cr"))
        val denied = server.run("Bob /fennorex help")
        assertTrue("/ib create <name>" !in denied, denied)
    }
}

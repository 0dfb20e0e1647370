// Stand-in for the BungeeCord proxy program (not served): runs the proxy plug-ins named by bungee.yml files on the class
// path (FennoRexBungee), with players on backend servers driven from a console, one line at a time:
//   join NAME SERVER       NAME connects to SERVER (the real proxy fires ServerSwitchEvent for the first server too)
//   message NAME COUNTER   NAME's backend sends the ib:main plugin message PacketHandler sends: UTF NAME, then int COUNTER
//   switch NAME SERVER     NAME moves to SERVER
//   quit NAME              NAME disconnects
//   wait SECONDS           lets delayed tasks run
//   stop                   disables the plug-ins and ends
// Printed: `[to server SERVER] CHANNEL ...` and `[to NAME] CHANNEL ...` for each plugin message the proxy sends.
// Start: java -cp "stubs/target/fennorex-stubs-17.6.jar:stubs/target/lib/*:plugin/target/fennorex-17.6.jar" proxy.Main
package proxy

import com.google.common.io.ByteStreams
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyConfig
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.ReconnectHandler
import net.md_5.bungee.api.Title
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.config.ConfigurationAdapter
import net.md_5.bungee.api.config.ServerInfo
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.connection.Server
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.event.PluginMessageEvent
import net.md_5.bungee.api.event.ServerSwitchEvent
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.api.plugin.PluginDescription
import net.md_5.bungee.api.plugin.PluginManager
import net.md_5.bungee.event.EventBus
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/** In a test: `StandInProxy(folder).start()`, `run(line)` per console line, `takeOutput()` for the lines printed since. */
class StandInProxy(folder: File) : ProxyServer() {

    private val logger = Logger.getLogger("Proxy")
    private val pluginsFolder = File(folder, "plugins")
    private val pluginManager = PluginManager(this, Yaml(), EventBus(logger), null)
    private val scheduler = Scheduler(logger)
    private val channels = ConcurrentHashMap.newKeySet<String>()
    private val online = ConcurrentHashMap<String, Online>()
    private val plugins = mutableListOf<Plugin>()
    private val output = mutableListOf<String>()

    private inner class Online(val name: String) {
        @Volatile var server: Server? = null
        val player: ProxiedPlayer = standIn("player $name", mapOf(
            "getName" to { _ -> name },
            "getServer" to { _ -> server },
            "sendData" to { a -> print("[to $name] " + describe(a[0] as String, a[1] as ByteArray)) }
        ))
    }

    private fun connect(name: String): Server {
        val info: ServerInfo = standIn("server $name", mapOf("getName" to { _ -> name }))
        return standIn("connection to $name", mapOf(
            "getInfo" to { _ -> info },
            "sendData" to { a -> print("[to server $name] " + describe(a[0] as String, a[1] as ByteArray)) }
        ))
    }

    /** Loads every plug-in whose bungee.yml is on the class path, then enables them. */
    fun start() {
        setInstance(this)
        val loader = javaClass.classLoader
        for (url in loader.getResources("bungee.yml")) {
            val yml = url.openStream().use { Yaml().load<Map<String, Any?>>(it) }
            val description = PluginDescription().apply {
                name = yml["name"].toString()
                main = yml["main"].toString()
                version = yml["version"]?.toString()
            }
            // The real proxy builds a plug-in inside its own PluginClassloader, which Plugin's constructor demands;
            // a class already on this class path is allocated without constructors (so none of its fields may have
            // initialisers) and set up by Plugin.init, as that loader would.
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            val plugin = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
                .invoke(unsafe, Class.forName(description.main, true, loader)) as Plugin
            Plugin::class.java.getDeclaredMethod("init", ProxyServer::class.java, PluginDescription::class.java)
                .apply { isAccessible = true }.invoke(plugin, this, description)
            plugins += plugin
            plugin.onLoad()
        }
        for (plugin in plugins) {
            plugin.onEnable()
            print("Enabled plugin ${plugin.description.name} version ${plugin.description.version}")
        }
    }

    /** Runs one console line; false once the proxy has stopped. */
    fun run(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        val player = words.getOrNull(1)?.let { online[it] }
        when {
            line.isBlank() -> {}
            words[0] == "stop" -> { stop(); return false }
            words[0] == "wait" && words.size == 2 && words[1].toDoubleOrNull() != null ->
                Thread.sleep((words[1].toDouble() * 1000).toLong())
            words[0] == "join" && words.size == 3 && player != null -> print("${words[1]} is already online")
            words[0] == "join" && words.size == 3 -> {
                val joined = Online(words[1])
                joined.server = connect(words[2])
                online[joined.name] = joined
                print("${joined.name} joined ${words[2]}")
                pluginManager.callEvent(ServerSwitchEvent(joined.player, null))
            }
            words[0] in setOf("message", "switch", "quit") && words.size >= 2 && player == null -> print("${words[1]} is not online")
            words[0] == "message" && words.size == 3 && words[2].toIntOrNull() != null -> {
                val out = ByteStreams.newDataOutput()
                out.writeUTF(player!!.name)
                out.writeInt(words[2].toInt())
                val event = pluginManager.callEvent(PluginMessageEvent(player.server, player.player, "ib:main", out.toByteArray()))
                // What no plug-in cancels goes on to the player's client.
                if (!event.isCancelled) player.player.sendData(event.tag, event.data)
            }
            words[0] == "switch" && words.size == 3 -> {
                val from = player!!.server?.info
                player.server = connect(words[2])
                print("${player.name} switched from ${from?.name} to ${words[2]}")
                pluginManager.callEvent(ServerSwitchEvent(player.player, from))
            }
            words[0] == "quit" && words.size == 2 -> {
                online.remove(player!!.name)
                print("${player.name} left")
                pluginManager.callEvent(PlayerDisconnectEvent(player.player))
            }
            else -> print("Usage: join NAME SERVER | message NAME COUNTER | switch NAME SERVER | quit NAME | wait SECONDS | stop")
        }
        return true
    }

    fun takeOutput(): List<String> = synchronized(output) { output.toList().also { output.clear() } }

    private fun print(line: String) {
        synchronized(output) { output += line }
        println(line)
    }

    private fun describe(channel: String, data: ByteArray): String {
        if (channel != "ib:main") return "$channel (${data.size} bytes)"
        val input = ByteStreams.newDataInput(data)
        return "ib:main ${input.readUTF()} ${input.readInt()}"
    }

    private inline fun <reified T> standIn(label: String, members: Map<String, (Array<Any?>) -> Any?>): T =
        java.lang.reflect.Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, arguments ->
            when (method.name) {
                "toString" -> label
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === arguments[0]
                else -> (members[method.name] ?: throw unsupported("${T::class.java.simpleName}.${method.name}"))(arguments ?: emptyArray())
            }
        } as T

    private fun unsupported(member: String) = UnsupportedOperationException("stand-in proxy: $member is not implemented")

    override fun getName() = "StandInProxy"
    override fun getVersion() = "stand-in"
    override fun getLogger() = logger
    override fun getPlayers(): Collection<ProxiedPlayer> = online.values.map { it.player }
    override fun getPlayer(name: String): ProxiedPlayer? = online[name]?.player
    override fun getPluginManager() = pluginManager
    override fun getPluginsFolder() = pluginsFolder
    override fun getScheduler() = scheduler
    override fun getOnlineCount() = online.size
    override fun registerChannel(channel: String) { channels += channel }
    override fun unregisterChannel(channel: String) { channels -= channel }
    override fun getChannels(): Collection<String> = channels
    override fun stop() = stop("Proxy stopped")
    override fun stop(reason: String) {
        for (plugin in plugins.reversed()) {
            plugin.onDisable()
            scheduler.cancel(plugin)
        }
        scheduler.shutdown()
        print(reason)
    }

    override fun getPlayer(uuid: UUID): ProxiedPlayer = throw unsupported("getPlayer(UUID)")
    override fun getServers(): Map<String, ServerInfo> = throw unsupported("getServers")
    override fun getServerInfo(name: String): ServerInfo = throw unsupported("getServerInfo")
    override fun getTranslation(name: String, vararg args: Any): String = throw unsupported("getTranslation")
    override fun getConfigurationAdapter(): ConfigurationAdapter = throw unsupported("getConfigurationAdapter")
    override fun setConfigurationAdapter(adapter: ConfigurationAdapter) = throw unsupported("setConfigurationAdapter")
    override fun getReconnectHandler(): ReconnectHandler = throw unsupported("getReconnectHandler")
    override fun setReconnectHandler(handler: ReconnectHandler) = throw unsupported("setReconnectHandler")
    override fun getGameVersion(): String = throw unsupported("getGameVersion")
    override fun getProtocolVersion(): Int = throw unsupported("getProtocolVersion")
    override fun constructServerInfo(name: String, address: InetSocketAddress, motd: String, restricted: Boolean): ServerInfo = throw unsupported("constructServerInfo")
    override fun constructServerInfo(name: String, address: SocketAddress, motd: String, restricted: Boolean): ServerInfo = throw unsupported("constructServerInfo")
    override fun getConsole(): CommandSender = throw unsupported("getConsole")
    override fun broadcast(message: String) = throw unsupported("broadcast")
    override fun broadcast(vararg message: BaseComponent) = throw unsupported("broadcast")
    override fun broadcast(message: BaseComponent) = throw unsupported("broadcast")
    override fun getDisabledCommands(): Collection<String> = throw unsupported("getDisabledCommands")
    override fun getConfig(): ProxyConfig = throw unsupported("getConfig")
    override fun matchPlayer(name: String): Collection<ProxiedPlayer> = throw unsupported("matchPlayer")
    override fun createTitle(): Title = throw unsupported("createTitle")
    override fun unsafe(): Unsafe = throw unsupported("unsafe")
}

/** The console: a proxy whose plugins folder is FOLDER (default: here), reading lines from standard input. */
object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        val proxy = StandInProxy(File(args.getOrElse(0) { "." }))
        proxy.start()
        val input = System.`in`.bufferedReader()
        while (proxy.run(input.readLine() ?: "stop")) {
            // one console line at a time
        }
    }
}

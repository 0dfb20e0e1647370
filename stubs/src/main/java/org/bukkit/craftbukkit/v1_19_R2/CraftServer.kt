// Stand-in for CraftBukkit v1_19_R2's CraftServer, the running version: loads plug-ins by their plugin.yml, runs the
// main thread (20 ticks a second) and the scheduler, dispatches commands and keeps worlds and players.
// In-process use (the console in org.bukkit.craftbukkit.Main and the tests): CraftServer(dataDirectory), then
// loadPlugin(jar or main class), enablePlugins(), then sync { ... } to act on the main thread, join/quit players,
// and shutdown().
package org.bukkit.craftbukkit.v1_19_R2

import java.io.File
import java.net.URLClassLoader
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryType
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.ServicesManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.plugin.messaging.Messenger
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask

/**
 * Runs one main thread that, about every 50 ms, first drains the jobs queued by sync and then
 * ticks the scheduler; plug-ins are built from their main class, enabled in dependency order and
 * share the managers, players and worlds held here.
 */
class CraftServer : Server {
    private val pluginManager = PluginManager()
    private val scheduler = CraftScheduler()
    private val servicesManager = ServicesManager()
    private val messenger = Messenger()
    private val players = CopyOnWriteArrayList<CraftPlayer>()
    /**
     * Only these two worlds exist and nothing is read from disk; a real CraftServer loads its
     * worlds from the server folder, the end included by default.
     */
    private val worlds = CopyOnWriteArrayList<World>(listOf(CraftWorld("world"), CraftWorld("world_nether")))
    private val loaders = ArrayList<PluginLoader>()
    private val mainJobs = ConcurrentLinkedQueue<Runnable>()
    private val logger = Logger.getLogger("Minecraft")
    private val console = object : ConsoleCommandSender {
        override fun getName() = "CONSOLE"
        override fun sendMessage(message: String) = println("[console] ${ChatColor.stripColor(message)}")
        override fun hasPermission(name: String) = true
        override fun isOp() = true
    }
    @Volatile private var running = true
    private val mainThread = Thread({
        while (running) {
            val start = System.nanoTime()
            while (true) (mainJobs.poll() ?: break).run()
            scheduler.tick()
            Thread.sleep(maxOf(0L, 50L - (System.nanoTime() - start) / 1_000_000))
        }
    }, "Server thread")

    init {
        Bukkit.setServer(this)
        mainThread.start()
    }

    /** Runs [job] on the main thread and waits for it. */
    fun <T> sync(job: () -> T): T {
        if (isPrimaryThread()) return job()
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        mainJobs.add { result = runCatching(job); done.countDown() }
        done.await()
        return result!!.getOrThrow()
    }

    /** Waits until [ticks] more ticks have passed. */
    fun waitTicks(ticks: Long) {
        val target = scheduler.currentTick + ticks
        while (scheduler.currentTick < target) Thread.sleep(5)
    }

    /** Loads a plug-in from its jar (its plugin.yml names the main class). */
    fun loadPlugin(jar: File): Plugin {
        val loader = PluginLoader(jar)
        loaders.add(loader)
        val yml = loader.getResourceAsStream("plugin.yml") ?: error("$jar has no plugin.yml")
        return loadPlugin(PluginDescriptionFile(yml.reader().readText()), loader)
    }

    /** Constructs the main class of [description] with [loader]. */
    fun loadPlugin(description: PluginDescriptionFile, loader: ClassLoader = javaClass.classLoader): Plugin {
        JavaPlugin.setLoading(description)
        val plugin = Class.forName(description.main, true, loader).getDeclaredConstructor().newInstance() as JavaPlugin
        pluginManager.addPlugin(plugin)
        return plugin
    }

    /** Enables the loaded plug-ins, each after the plug-ins it depends on. */
    fun enablePlugins() = sync {
        val left = pluginManager.plugins.toMutableList()
        while (left.isNotEmpty()) {
            val next = left.firstOrNull { p -> (p.description.depend + p.description.softDepend).none { d -> left.any { it.name == d } } } ?: left[0]
            left.remove(next)
            if (next.description.depend.all { pluginManager.isPluginEnabled(it) }) {
                println("[Server] Enabling ${next.name} v${next.description.version}")
                (next as JavaPlugin).isEnabled = true
            } else println("[Server] Could not enable ${next.name}: missing ${next.description.depend}")
        }
    }

    fun join(name: String, skinUrl: String?): CraftPlayer = sync {
        // Players always join at 0.5, 64, 0.5 in the first world, while a real server uses their
        // saved position or the world's spawn.
        val player = CraftPlayer(this, name, Location(worlds[0], 0.5, 64.0, 0.5), skinUrl)
        players.add(player)
        println("[Server] $name joined the game")
        pluginManager.callEvent(PlayerJoinEvent(player))
        player
    }

    fun quit(player: CraftPlayer) = sync {
        pluginManager.callEvent(PlayerQuitEvent(player))
        players.remove(player)
        player.online = false
        println("[Server] ${player.name} left the game")
    }

    fun shutdown() {
        // As the real server stops: plug-ins are disabled first, while the players are still online.
        sync {
            pluginManager.plugins.reversed().forEach { (it as JavaPlugin).isEnabled = false }
            players.toList().forEach { quit(it) }
        }
        running = false
        mainThread.join()
        scheduler.shutdown()
    }

    /** The plugin.yml default of a permission: true, false, op or not op (op when no plug-in names it). */
    fun permissionDefault(node: String) = pluginManager.plugins.firstNotNullOfOrNull { it.description.permissionDefaults[node] } ?: "op"

    override fun getPluginManager() = pluginManager
    override fun getScheduler(): BukkitScheduler = scheduler
    override fun getServicesManager() = servicesManager
    override fun getMessenger() = messenger
    override fun getOnlinePlayers(): List<CraftPlayer> = players
    /**
     * The first prefix match wins here; Bukkit instead picks the online player whose name is
     * closest in length to the given prefix.
     */
    override fun getPlayer(name: String) = players.firstOrNull { it.name.equals(name, true) } ?: players.firstOrNull { it.name.startsWith(name, true) }
    override fun getPlayer(id: java.util.UUID) = players.firstOrNull { it.uniqueId == id }
    override fun getPlayerExact(name: String) = players.firstOrNull { it.name.equals(name, true) }
    override fun getWorld(name: String) = worlds.firstOrNull { it.name == name }
    override fun getWorlds(): List<World> = worlds
    override fun getConsoleSender(): ConsoleCommandSender = console
    /**
     * The owner is ignored here, unlike Bukkit, where the inventory's getHolder gives it back.
     */
    override fun createInventory(owner: InventoryHolder?, type: InventoryType) = Inventory(type, type.defaultSize, type.name)
    /**
     * The owner is ignored and the size is not checked, whereas Bukkit rejects a size that is not
     * a multiple of 9.
     */
    override fun createInventory(owner: InventoryHolder?, size: Int, title: String) = Inventory(InventoryType.CHEST, size, title)
    override fun getPluginCommand(name: String) =
        pluginManager.plugins.firstNotNullOfOrNull { (it as JavaPlugin).getCommand(name) }
    override fun getBukkitVersion() = "1.19.3-R0.1-SNAPSHOT"
    override fun getVersion() = "stand-in (MC: 1.19.3)"
    override fun isPrimaryThread() = Thread.currentThread() == mainThread
    override fun getLogger() = logger
    /**
     * Only the first online player carries the message here, whereas CraftBukkit sends it through
     * every online player.
     */
    override fun sendPluginMessage(source: Plugin, channel: String, message: ByteArray) {
        players.firstOrNull()?.sendPluginMessage(source, channel, message)
    }

    /** Runs a command line (without its slash) as [sender]; unknown commands and missing permissions are told. */
    override fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val parts = commandLine.trim().split(" ")
        // Only plug-in commands are found, so the server's own commands such as help or op get the
        // unknown-command reply, unlike on a real server.
        val command = getPluginCommand(parts[0].lowercase())
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.")
            return false
        }
        if (command.permission != null && !sender.hasPermission(command.permission!!)) {
            sender.sendMessage("${ChatColor.RED}I'm sorry, but you do not have permission to perform this command.")
            return true
        }
        return try {
            command.execute(sender, parts[0], parts.drop(1).toTypedArray())
        } catch (e: Throwable) {
            e.printStackTrace()
            sender.sendMessage("An internal error occurred while attempting to perform this command")
            false
        }
    }

    /** The completions of a partly typed command line (without its slash). */
    fun tabComplete(sender: CommandSender, commandLine: String): List<String> {
        val parts = commandLine.split(" ")
        val command: PluginCommand = getPluginCommand(parts[0].lowercase()) ?: return emptyList()
        return command.tabComplete(sender, parts[0], parts.drop(1).toTypedArray())
    }

    /** A plug-in jar's classes; classes of the other plug-ins are found too, as plug-ins use each other's. */
    private inner class PluginLoader(jar: File) : URLClassLoader(arrayOf(jar.toURI().toURL()), CraftServer::class.java.classLoader) {
        fun findOwn(name: String): Class<*>? = findLoadedClass(name) ?: try { super.findClass(name) } catch (e: ClassNotFoundException) { null }

        override fun findClass(name: String): Class<*> = findOwn(name)
            ?: loaders.filter { it !== this }.firstNotNullOfOrNull { it.findOwn(name) } ?: throw ClassNotFoundException(name)
    }
}

/** The scheduler: sync tasks run on the main thread at their tick, async tasks on a pool. */
class CraftScheduler : BukkitScheduler {
    @Volatile var currentTick = 0L
        private set
    private val ids = AtomicInteger()
    private val tasks = java.util.concurrent.ConcurrentHashMap<Int, Task>()
    private val pool = Executors.newCachedThreadPool { Thread(it, "Scheduler async").apply { isDaemon = true } }

    inner class Task(private val id: Int, private val owner: Plugin, val runnable: Runnable, private val sync: Boolean, var nextTick: Long, val period: Long) : BukkitTask {
        override fun getTaskId() = id
        override fun getOwner() = owner
        override fun isSync() = sync
        override fun isCancelled() = !tasks.containsKey(id)
        override fun cancel() { tasks.remove(id) }
    }

    private fun add(plugin: Plugin, task: Runnable, sync: Boolean, delay: Long, period: Long): BukkitTask {
        val id = ids.incrementAndGet()
        return Task(id, plugin, task, sync, currentTick + maxOf(1L, delay), period).also { tasks[id] = it }
    }

    /** One tick: every task that is due runs (async ones are handed to the pool). */
    fun tick() {
        currentTick++
        for (task in tasks.values.filter { it.nextTick <= currentTick }.sortedBy { it.taskId }) {
            if (task.period > 0) task.nextTick = currentTick + task.period else tasks.remove(task.taskId)
            val run = Runnable {
                try { task.runnable.run() } catch (e: Throwable) {
                    System.err.println("Task #${task.taskId} for ${task.owner.name} generated an exception")
                    e.printStackTrace()
                }
            }
            if (task.isSync) run.run() else pool.execute(run)
        }
    }

    fun shutdown() = pool.shutdownNow()

    override fun runTask(plugin: Plugin, task: Runnable) = add(plugin, task, true, 0, 0)
    override fun runTaskAsynchronously(plugin: Plugin, task: Runnable) = add(plugin, task, false, 0, 0)
    override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = add(plugin, task, true, delay, 0)
    override fun runTaskLaterAsynchronously(plugin: Plugin, task: Runnable, delay: Long) = add(plugin, task, false, delay, 0)
    override fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long) = add(plugin, task, true, delay, maxOf(1L, period))
    override fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long) = add(plugin, task, false, delay, maxOf(1L, period))
    override fun cancelTask(taskId: Int) { tasks.remove(taskId) }
    override fun cancelTasks(plugin: Plugin) { tasks.values.removeIf { it.owner == plugin } }
    override fun isQueued(taskId: Int) = tasks.containsKey(taskId)
}

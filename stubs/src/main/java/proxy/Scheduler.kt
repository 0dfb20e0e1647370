// Stand-in for the BungeeCord proxy's task scheduler (the proxy program is not served): delayed, repeating and async tasks on daemon threads.
package proxy

import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.api.scheduler.ScheduledTask
import net.md_5.bungee.api.scheduler.TaskScheduler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger

class Scheduler(private val logger: Logger) : TaskScheduler {

    private val executor = Executors.newScheduledThreadPool(4) { Thread(it, "proxy-scheduler").apply { isDaemon = true } }
    private val ids = AtomicInteger()
    private val tasks = ConcurrentHashMap<Int, Task>()

    inner class Task(private val number: Int, private val plugin: Plugin, private val runnable: Runnable) : ScheduledTask {
        @Volatile var future: Future<*>? = null
        override fun getId() = number
        override fun getOwner() = plugin
        override fun getTask() = runnable
        override fun cancel() {
            tasks.remove(number)
            future?.cancel(false)
        }

        fun run(once: Boolean) {
            try {
                runnable.run()
            } catch (e: Throwable) {
                logger.log(Level.WARNING, "Task $number of ${plugin.description.name} failed", e)
            } finally {
                if (once) tasks.remove(number)
            }
        }
    }

    private fun start(owner: Plugin, runnable: Runnable, submit: (Task) -> Future<*>): ScheduledTask {
        val task = Task(ids.incrementAndGet(), owner, runnable)
        tasks[task.id] = task
        task.future = submit(task)
        return task
    }

    override fun schedule(owner: Plugin, task: Runnable, delay: Long, unit: TimeUnit) =
        start(owner, task) { executor.schedule({ it.run(true) }, delay, unit) }

    override fun schedule(owner: Plugin, task: Runnable, delay: Long, period: Long, unit: TimeUnit) =
        start(owner, task) { executor.scheduleAtFixedRate({ it.run(false) }, delay, period, unit) }

    override fun runAsync(owner: Plugin, task: Runnable) = schedule(owner, task, 0, TimeUnit.MILLISECONDS)

    override fun cancel(id: Int) {
        tasks[id]?.cancel()
    }

    override fun cancel(task: ScheduledTask) = task.cancel()

    override fun cancel(owner: Plugin): Int {
        val owned = tasks.values.filter { it.owner === owner }
        owned.forEach { it.cancel() }
        return owned.size
    }

    fun shutdown() = executor.shutdownNow()

    /**
     * In this stub unsafe() always throws UnsupportedOperationException, whereas BungeeCord
     * returns an Unsafe object that gives access to a plugin's executor service.
     */
    override fun unsafe(): TaskScheduler.Unsafe = throw UnsupportedOperationException("stand-in proxy: TaskScheduler.unsafe() is not implemented")
}

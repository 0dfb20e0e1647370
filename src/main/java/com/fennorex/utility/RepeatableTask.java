/*
 * Base for timers that schedule themselves in the constructor, sync or async, with delay and
 * period in ticks. Each run calls the subclass's runTask while the plugin is enabled and the task
 * is not cancelled, and cancels the timer once the plugin is disabled.
 */
package com.fennorex.utility;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class RepeatableTask implements Runnable
{
    private final JavaPlugin plugin;
    private final int taskId;
    /**
     * Checked in run, so a run after cancel skips runTask.
     */
    private boolean cancelled = false;

    public RepeatableTask(JavaPlugin plugin, long delay, long period, boolean async)
    {
        this.plugin = plugin;
        if (async)
        {
            taskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period).getTaskId();
        } else
        {
            taskId = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period).getTaskId();
        }

    }

    protected abstract void runTask();

    @Override
    public void run()
    {
        if (plugin.isEnabled())
        {
            if (!cancelled)
                runTask();
        } else
        {
            cancel();
        }
    }

    public void cancel()
    {
        cancelled = true;
        Bukkit.getScheduler().cancelTask(taskId);
    }
}

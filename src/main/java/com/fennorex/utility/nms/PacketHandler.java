/*
 * Tracks, for one player, which map id and which item-frame entity id belong to each board frame,
 * leaving packet sending and entity spawning to subclasses. Map ids are handed out downwards from
 * the top of the short or int range, skipping ids marked external, and map data is resent only
 * when its bytes differ from the last copy sent. A ready flag turns true two ticks after
 * construction or a respawn unless a newer reset has happened meanwhile. With frozen ids behind a
 * proxy, readiness also waits for setBungeeReady.
 */
package com.fennorex.utility.nms;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.fennorex.board.display.IBoardFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

@SuppressWarnings("unused")
public abstract class PacketHandler {

    protected final String pluginName = "fennorex";
    private final boolean shortMapIds;
    private final boolean frozenIds;
    private final boolean bungee;
    private final JavaPlugin plugin;
    private final Player player;
    protected final ConcurrentHashMap<Object, Integer> sentPackets = new ConcurrentHashMap<>();

    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Each reset increments this counter, and the delayed task only sets ready if the counter
     * still holds its own value, so a task left over from an earlier reset cannot mark the handler
     * ready too soon.
     */
    private final AtomicInteger readyCounter = new AtomicInteger(0);
    private final AtomicBoolean bungeeReady = new AtomicBoolean(false);
    /**
     * Ids that findMapId must skip.
     */
    private final HashSet<Integer> externalMaps = new HashSet<>();
    /**
     * Bidirectional so addExternalMap can find which frame holds a given map id.
     */
    private final BiMap<IBoardFrame, Integer> boardMaps = HashBiMap.create();
    /**
     * Last bytes sent for each map id, so unchanged map data is not sent again.
     */
    private final ConcurrentHashMap<Integer, byte[]> mapBytes = new ConcurrentHashMap<>();
    /**
     * Board frame to spawned item-frame entity id, kept so the entity can be removed later.
     */
    private final ConcurrentHashMap<IBoardFrame, Integer> itemFrames = new ConcurrentHashMap<>();

    /**
     * Next candidate map id; it only decreases until setMaps or setBungeeReady resets it.
     */
    private int currentMap;

    public PacketHandler(JavaPlugin plugin, Player player, boolean shortMapIds, boolean frozenIds, boolean bungee) {
        this.plugin = plugin;
        this.player = player;
        this.shortMapIds = shortMapIds;
        this.frozenIds = frozenIds;
        this.bungee = bungee;
        setMaps();
        int count = readyCounter.incrementAndGet();
        // For example the constructor takes count 1; if a respawn raises the counter to 2 within
        // the two-tick delay, this task leaves ready alone.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            if (readyCounter.get() == count) {
                ready.set(true);
            }
        }, 2);
    }

    private void setMaps() {
        synchronized (this) {
            // Ids are handed out downwards from the top of the range: the largest short or int.
            if (shortMapIds) {
                currentMap = Short.MAX_VALUE;
            } else {
                currentMap = Integer.MAX_VALUE;
            }
        }
    }

    public final void setBungeeReady(int currentMap) {
        // A value of -1 keeps the locally chosen starting id; any other value makes allocation
        // continue from it.
        if (currentMap != -1) {
            this.currentMap = currentMap;
        }
        bungeeReady.set(true);
    }

    public final boolean isReady() {
        if (frozenIds && bungee && !bungeeReady.get()) {
            return false;
        }
        return ready.get();
    }

    public final void clear() {
        synchronized (this) {
            // With frozen ids the counter is not reset, so ids used before the clear are not
            // handed out again.
            if (!frozenIds) {
                setMaps();
            }
            boardMaps.clear();
            removeEntities(itemFrames.values().stream().mapToInt(i -> i).toArray());
            itemFrames.clear();
        }
    }

    protected abstract void remove();

    protected abstract void sendMapPacket(int id, byte[] mapData);

    public final void sendMapPacket(IBoardFrame frame, byte[] mapData) {
        int id;
        byte[] previousBytes;
        synchronized (this) {
            id = getMapId(frame);
            previousBytes = mapBytes.get(id);
        }
        // Sending identical bytes twice for one frame produces one packet; the packet itself goes
        // out after the lock is released.
        if (previousBytes == null || !Arrays.equals(mapData, previousBytes)) {
            synchronized (this) {
                mapBytes.put(id, mapData);
            }
            sendMapPacket(id, mapData);
        }
    }

    public abstract int spawnNewItemFrame(IBoardFrame frame, int mapId);

    public final void spawnItemFrame(IBoardFrame boardFrame) {
        synchronized (this) {
            int id = getMapId(boardFrame);
            // getMapId assigns a map id the first time a frame is seen, so the frame gets its id
            // before the entity is spawned.
            int frameId = spawnNewItemFrame(boardFrame, id);
            itemFrames.put(boardFrame, frameId);
        }
    }

    public final void removeItemFrame(IBoardFrame... boardFrames) {
        List<Integer> frameIds = new ArrayList<>();
        synchronized (this) {
            for (IBoardFrame boardFrame : boardFrames) {
                // Frames that were never spawned are skipped, and their entities are removed only
                // after the lock is released.
                if (itemFrames.containsKey(boardFrame)) {
                    frameIds.add(itemFrames.remove(boardFrame));
                }
            }
        }
        removeEntities(frameIds.stream().mapToInt(i -> i).toArray());
    }

    private int getMapId(IBoardFrame frame) {
        // Only allocates an id the first time a frame is seen; later calls return the stored id.
        return boardMaps.computeIfAbsent(frame, k -> findMapId());
    }

    private int findMapId() {
        synchronized (this) {
            // Map ids are handed out downwards, skipping ids already used by other maps
            int suitableMap = currentMap;
            while (externalMaps.contains(suitableMap)) {
                suitableMap--;
            }
            currentMap = suitableMap - 1;
            if (bungee && frozenIds) {
                // The player's name and the next free id are sent on the ib:main plugin channel.
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF(player.getName());
                out.writeInt(currentMap);
                player.sendPluginMessage(plugin, "ib:main", out.toByteArray());
            }
            return suitableMap;
        }
    }

    protected final boolean isExternal(int mapId) {
        return externalMaps.contains(mapId);
    }

    protected final void addExternalMap(int mapId) {
        synchronized (this) {
            externalMaps.add(mapId);
            // A frame holding the newly external id loses it; if it was spawned it is removed,
            // sent its old bytes under a freshly allocated id, and spawned again, re-entering this
            // lock on the same thread.
            if (boardMaps.inverse().containsKey(mapId)) {
                IBoardFrame frame = boardMaps.inverse().remove(mapId);
                byte[] bytes = mapBytes.remove(mapId);
                if (itemFrames.containsKey(frame)) {
                    removeItemFrame(frame);
                    if (bytes != null) {
                        sendMapPacket(frame, bytes);
                    }
                    spawnItemFrame(frame);
                }
            }
        }
    }

    public final void onRespawnPacket() {
        // Marks the handler not ready at once, before the asynchronous reset runs.
        ready.set(false);
        int count = readyCounter.incrementAndGet();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (this) {
                // Dropping the cached bytes forces every map to be resent after the respawn.
                mapBytes.clear();
                if (frozenIds) {
                    // With frozen ids the old ids become external so they are never reused, and
                    // frames get new ids.
                    externalMaps.addAll(boardMaps.values());
                    boardMaps.clear();
                }
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    if (readyCounter.get() == count) {
                        ready.set(true);
                    }
                }, 2);
            }
        });
    }

    public abstract void removeEntities(int... entityIds);

    public abstract String getSkinTextureString();

    protected abstract int spawnHologram(String content, Location location);

    public final int[] spawnHolograms(Location location, String... hologramText) {
        ArrayList<Integer> holograms = new ArrayList<>();
        // Starts half a block into the block and half a block down; each further line sits 0.25
        // lower, so at y 64 three lines land at 63.5, 63.25 and 63.0, with ids returned in text
        // order.
        Location hologramLocation = location.clone().add(0.5, -0.5, 0.5);
        for (String text : hologramText) {
            holograms.add(spawnHologram(text, hologramLocation));
            hologramLocation.add(0, -0.25, 0);
        }
        return holograms.stream().mapToInt(i -> i).toArray();
    }
}

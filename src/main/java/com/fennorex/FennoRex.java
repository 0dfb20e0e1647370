/*
 * Bukkit plugin entry point that, on enable, checks that AWT is present and builds one instance of
 * each manager, cache and provider. It then wires up plugin channels, listeners and the fennorex
 * command, registers the default board object and function providers, and queues board loading on
 * its own thread pool. Other code reaches these shared instances through the getters.
 * disablePlugin tears down boards, displays, caches and per-player state; onDisable adds
 * packet-handler removal and pool shutdown. The loaded flag and the listener list tell other parts
 * when boards have finished loading.
 */
package com.fennorex;

import com.fennorex.board.ConfigParser;
import com.fennorex.board.display.BoardDisplayManager;
import com.fennorex.board.display.ItemFrameManager;
import com.fennorex.board.rendering.BoardObjectProvider;
import com.fennorex.board.rendering.boardobjects.DefaultBoardObjectProvider;
import com.fennorex.board.rendering.caches.GifCache;
import com.fennorex.board.rendering.caches.GraphicsCache;
import com.fennorex.board.rendering.caches.ImageCache;
import com.fennorex.board.rendering.caches.SkinCache;
import com.fennorex.board.rendering.color.ColorConverter;
import com.fennorex.board.scripting.BoardFunctionProvider;
import com.fennorex.board.scripting.functions.DefaultBoardFunctionProvider;
import com.fennorex.data.board.BoardDataProvider;
import com.fennorex.data.player.PlayerDataProvider;
import com.fennorex.interaction.Events;
import com.fennorex.interaction.commands.CommandManager;
import com.fennorex.utility.BoardConfigManager;
import com.fennorex.utility.BoardLoadListener;
import com.fennorex.utility.BungeeListener;
import com.fennorex.utility.ConfigManager;
import com.fennorex.utility.EconomyHandler;
import com.fennorex.utility.ViveHandler;
import com.fennorex.utility.nms.PacketHandlerProvider;
import com.fennorex.utility.text.MessageProvider;
import com.fennorex.utility.text.TextManager;
import com.fennorex.utility.text.TextProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class FennoRex extends JavaPlugin {

  private Events listener;
  private ConfigManager configManager;
  private ConfigParser configParser;
  private BoardConfigManager boardConfigManager;
  private TextManager textManager;
  private BoardDisplayManager boardDisplayManager;
  private ItemFrameManager itemFrameManager;
  private TextProcessor textProcessor;
  private PlayerDataProvider playerDataProvider;
  private MessageProvider messageProvider;
  private GifCache gifCache;
  private ImageCache imageCache;
  private SkinCache skinCache;
  private GraphicsCache graphicsCache;
  private ColorConverter colorConverter;
  private BoardDataProvider boardDataProvider;
  private PacketHandlerProvider packetHandlerProvider;
  private CommandManager mainCommand;
  private EconomyHandler economyHandler;
  private ViveHandler viveHandler;

  String userInfo = "%%__USER__%%%%__RESOURCE__%%%%__NONCE__%%";
  private ExecutorService executorService;
  private boolean loaded = false;
  /**
   * Listeners are kept in registration order and are never removed, so each one is called again on
   * every later setLoaded(true).
   */
  private final List<BoardLoadListener> boardLoadListeners = new ArrayList<>();

  @Override
  public void onEnable() {
    // Class.forName throws if java.awt.Color cannot be loaded; enable then stops before any field
    // is set, so every getter returns null and onDisable returns early.
    try {
      Class.forName("java.awt.Color");
    } catch (ClassNotFoundException e) {
      getLogger().severe("FennoRex was unable to load due to to Java AWT libraries not being present in the Java version this server is running on.");
      getLogger().severe("FennoRex requires a non-headless version of Java to work due to the need to render graphics.");
      return;
    }

    // Made at each enable, as onDisable shuts it down.
    executorService = new ThreadPoolExecutor(20, 200, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    messageProvider = new MessageProvider(this);

    configManager = new ConfigManager(this);
    // The config is loaded before the packet handler provider is built, because that constructor
    // takes the bungee freeze fix setting read from it.
    configManager.loadConfig();
    packetHandlerProvider = new PacketHandlerProvider(this, configManager.getBungeeFreezeFix());
    listener = new Events(this);
    // configParser must exist before the default providers are registered near the end of enable,
    // since both register methods pass straight to it.
    configParser = new ConfigParser(this);
    boardConfigManager = new BoardConfigManager(this);

    textManager = new TextManager(this);
    boardDisplayManager = new BoardDisplayManager(this);
    itemFrameManager = new ItemFrameManager(this);
    boardConfigManager = new BoardConfigManager(this);

    textProcessor = new TextProcessor(this);
    playerDataProvider = new PlayerDataProvider(this);
    gifCache = new GifCache(this);
    imageCache = new ImageCache(this);
    colorConverter = new ColorConverter(this);
    skinCache = new SkinCache(this);
    graphicsCache = new GraphicsCache();
    boardDataProvider = new BoardDataProvider(this);

    mainCommand = new CommandManager(this);

    economyHandler = new EconomyHandler();
    viveHandler = new ViveHandler();

    // Outgoing channels must be registered before the plugin can send plugin messages on them.
    getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
    getServer().getMessenger().registerOutgoingPluginChannel(this, "ib:main");

    if (configManager.getBungeeFreezeFix()) {
      new BungeeListener(this);
    }

    getServer().getPluginManager().registerEvents(listener, this);

    // getCommand returns null when the command is not declared in the plugin descriptor, so the
    // executor and tab completer are set only if it exists.
    PluginCommand fennoRexCommand = getCommand("fennorex");
    if (fennoRexCommand != null) {
      fennoRexCommand.setExecutor(mainCommand);
      fennoRexCommand.setTabCompleter(mainCommand);
    }

    // Register the default providers
    registerBoardObjectProvider(new DefaultBoardObjectProvider());
    // Both defaults are added before board loading is queued, so they sit first in the parser's
    // lists and are asked before any provider registered later.
    registerBoardFunctionProvider(new DefaultBoardFunctionProvider());

    // Load boards on the thread pool
    submitToThreadPool(() -> boardConfigManager.loadBoards());
  }

  @Override
  public void onDisable() {
    // Nothing was made when onEnable stopped at the AWT check.
    if (executorService == null) return;
    disablePlugin();
    getPacketHandlerProvider().removeAll();
    // Queued work is dropped and the pool's threads end.
    executorService.shutdownNow();
  }

  /**
   * Resets runtime state without stopping the pool: loaded goes false (no listener is called for
   * false), boards, displays, caches and fonts are cleared, and each online player's data and
   * packet state is dropped.
   */
  public void disablePlugin() {
    setLoaded(false);
    getBoardDataProvider().clearBoards();
    getBoardDisplayManager().clearDisplays();
    getConfigManager().loadConfig();
    getGifCache().clear();
    getImageCache().clear();
    getSkinCache().clear();
    getGraphicsCache().clear();
    getBoardConfigManager().clearFonts();

    for (Player player : Bukkit.getOnlinePlayers()) {
      getPlayerDataProvider().removePlayer(player);
      getPacketHandlerProvider().clearPlayer(player);
    }

    // Bukkit cancels every task scheduled by this plugin, sync and async, so repeating tasks
    // started before the reset stop running.
    Bukkit.getScheduler().cancelTasks(this);
  }

  /**
   * The pool keeps 20 core threads and its queue is unbounded, so extra tasks wait in the queue
   * instead of adding threads. The returned Future is dropped, so an exception thrown by the
   * runnable is stored there and not logged. Calling this before a successful enable throws
   * NullPointerException, and after shutdownNow the pool rejects the task.
   */
  public void submitToThreadPool(Runnable runnable) {
    executorService.submit(runnable);
  }

  /**
   * Listeners are called each time boards have loaded (setLoaded(true)); one registered when boards
   * are already loaded is called at once, so it does not miss that event.
   */
  public void registerBoardLoadListener(BoardLoadListener boardLoadListener) {
    boardLoadListeners.add(boardLoadListener);

    if (loaded) {
      boardLoadListener.onBoardLoadStart();
    }
  }

  /**
   * Register a board object provider.
   *
   * @param boardObjectProvider A board object provider.
   */
  public void registerBoardObjectProvider(BoardObjectProvider boardObjectProvider) {
    // Providers are asked in registration order and the first non-null answer wins, so a provider
    // added after the defaults handles only types the defaults return null for.
    configParser.registerBoardObjectProvider(boardObjectProvider);
  }

  public void registerBoardFunctionProvider(BoardFunctionProvider boardFunctionProvider) {
    configParser.registerBoardFunctionProvider(boardFunctionProvider);
  }

  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Listeners run before the field is written, so one calling isLoaded() inside onBoardLoadStart
   * still sees the previous value. Each true call notifies all listeners again, even if loaded was
   * already true.
   */
  public void setLoaded(boolean loaded) {
    if (loaded) {
      for (BoardLoadListener boardLoadListener : boardLoadListeners) {
        boardLoadListener.onBoardLoadStart();
      }
    }

    this.loaded = loaded;
  }

  public Events getListener() {
    return listener;
  }
  public ConfigManager getConfigManager() { return configManager; }
  public EconomyHandler getEconomyHandler() { return economyHandler; }
  public ViveHandler getViveHandler() { return viveHandler; }

  public ConfigParser getConfigInterpreter() {
    return configParser;
  }
  public BoardConfigManager getBoardConfigManager() { return boardConfigManager; }
  public TextManager getTextManager() {
    return textManager;
  }
  public BoardDisplayManager getBoardDisplayManager() {
    return boardDisplayManager;
  }
  public ItemFrameManager getItemFrameManager() {
    return itemFrameManager;
  }

  public TextProcessor getTextProcessor() {
    return textProcessor;
  }
  public MessageProvider getMessageProvider() {
    return messageProvider;
  }
  public GifCache getGifCache() {
    return gifCache;
  }
  public ImageCache getImageCache() {
    return imageCache;
  }
  public ColorConverter getConverter() {
    return colorConverter;
  }
  public SkinCache getSkinCache() { return skinCache; }
  public GraphicsCache getGraphicsCache() {
    return graphicsCache;
  }
  public BoardDataProvider getBoardDataProvider() {
    return boardDataProvider;
  }
  public PlayerDataProvider getPlayerDataProvider() {
    return playerDataProvider;
  }
  public PacketHandlerProvider getPacketHandlerProvider() { return packetHandlerProvider; }
}

/*
 * Reads board definitions from YAML files in the boards folder, upgrades older files to the
 * current layout, and registers each as a BoardData with the plugin's board data provider.
 * loadBoards creates the data subfolders, initializes the converter, registers font files with the
 * local graphics environment and reads every board. Two scheduler ticks later it clears its
 * loading flag and marks the plugin loaded. Two maps from board name to configuration and to file
 * are shared by all methods, and readBoard expects both entries to have been put there first by
 * loadBoards, writeBoard or resetBoard. createBoard derives a facing and a down direction from two
 * selected blocks, writes a default board file and reads it back.
 */
package com.fennorex.utility;

import com.fennorex.FennoRex;
import com.fennorex.board.display.BoardLocation;
import com.fennorex.board.display.WorldDirection;
import com.fennorex.board.display.WorldLocation;
import com.fennorex.board.rendering.RenderProperties;
import com.fennorex.board.rendering.scenes.BoardManager;
import com.fennorex.board.rendering.scenes.BoardManagerImplementation;
import com.fennorex.data.board.BoardData;
import com.fennorex.data.board.BoardName;
import com.fennorex.data.board.BoardProperties;
import com.fennorex.data.player.PlayerData;
import com.fennorex.data.player.Selection;
import com.fennorex.utility.file.FileExtensionFilter;
import com.fennorex.utility.text.messages.Message;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BoardConfigManager {

    /**
     * Keyed by file name without its extension, for example lobby for lobby.yml; readBoard takes
     * both the config and the file from these maps.
     */
    private final HashMap<String, FileConfiguration> boardConfigs = new HashMap<>();
    private final HashMap<String, File> boardFiles = new HashMap<>();

    private File imagesDirectory;
    private File fontsDirectory;
    private File boardsDirectory;
    private File musicDirectory;
    private File palettesDirectory;

    private final FileFilter boardFilter = new FileExtensionFilter(".yml");
    private final FileFilter fontFilter = new FileExtensionFilter(".ttf", ".otf");

    /**
     * Set while loadBoards runs and cleared only by its delayed task, so a call in that window
     * does nothing.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * loadBoards only appends to this list; clearFonts is the one place entries are removed.
     */
    private final ArrayList<Font> fonts = new ArrayList<>();

    private final FennoRex plugin;

    public BoardConfigManager(FennoRex plugin) {
        this.plugin = plugin;
    }

    public void loadBoards() {
        if (!loading.get()) {
            loading.set(true);

            // The plugin counts as not loaded from here until the delayed task at the end of
            // loadBoards.
            plugin.setLoaded(false);

            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.getPlayerDataProvider().addPlayer(player);
            }

            imagesDirectory = new File(plugin.getDataFolder() + File.separator + "images" + File.separator);
            fontsDirectory = new File(plugin.getDataFolder() + File.separator + "fonts" + File.separator);
            boardsDirectory = new File(plugin.getDataFolder() + File.separator + "boards" + File.separator);
            musicDirectory = new File(plugin.getDataFolder() + File.separator + "music" + File.separator);
            palettesDirectory = new File(plugin.getDataFolder() + File.separator + "palettes" + File.separator);

            imagesDirectory.mkdirs();
            fontsDirectory.mkdirs();
            boardsDirectory.mkdirs();
            musicDirectory.mkdirs();
            palettesDirectory.mkdirs();

            // listFiles returns null when the folder cannot be listed, which is checked before the
            // loop.
            File[] boardConfigFiles = boardsDirectory.listFiles(boardFilter);

            plugin.getConverter().initialize();

            File[] fontFiles = fontsDirectory.listFiles(fontFilter);

            if (fontFiles != null) {
                for (File fontFile : fontFiles) {
                    // A font file that cannot be read is printed and skipped, and the rest still
                    // load.
                    try {
                        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                        // Both .ttf and .otf files are read with the TrueType format constant.
                        Font font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                        fonts.add(font);
                        ge.registerFont(font);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (boardConfigFiles != null) {
                for (File boardFile : boardConfigFiles) {

                    // Strips the last extension only: lobby.yml gives lobby, and a.b.yml gives
                    // a.b.
                    String boardName = boardFile.getName().replaceFirst("[.][^.]+$", "");
                    FileConfiguration boardConfig = YamlConfiguration.loadConfiguration(boardFile);
                    boardConfigs.put(boardName, boardConfig);
                    boardFiles.put(boardName, boardFile);

                    // A board that fails to read is skipped, so the others load and the flag is
                    // still cleared below.
                    try {
                        readBoard(boardName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs two ticks later on the Bukkit scheduler, and only then lets another loadBoards
            // call through.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                plugin.setLoaded(true);
                loading.set(false);
            }, 2L);
        }
    }

    /**
     * Starts from the nopermission scene and lets each permission entry the player holds override
     * it, so the last matching key in the section's order wins. The result is null if neither is
     * set. Example: keys vip then staff, with a player holding both permissions, give staff.
     */
    public String getDefaultSceneName(PlayerData playerData, FileConfiguration boardConfig) {

        String defaultscene = boardConfig.getString("settings.defaultscene.nopermission");

        if (boardConfig.contains("settings.defaultscene.permission") && playerData != null) {

            ConfigurationSection configSection = boardConfig.getConfigurationSection("settings.defaultscene.permission");

            Player player = playerData.getPlayer();

            for (String sceneName : configSection.getKeys(false)) {
                String permission = configSection.getString(sceneName);
                if (player.hasPermission(permission)) {
                    defaultscene = sceneName;
                }
            }
        }
        return defaultscene;
    }

    /**
     * An existing file is deleted first, so loadConfiguration starts from an empty configuration
     * and the old content is not merged into the defaults.
     */
    public void writeBoard(BoardLocation location, String name) {
        File boardFile = new File(boardsDirectory, name + ".yml");

        if (boardFile.exists()) boardFile.delete();

        FileConfiguration boardConfig = YamlConfiguration.loadConfiguration(boardFile);
        boardConfigs.put(name, boardConfig);
        boardFiles.put(name, boardFile);

        boardConfig.set("settings.defaultscene.nopermission", "scene1");

        boardConfig.set("settings.dithering", false);
        boardConfig.set("settings.global", false);
        boardConfig.set("settings.advancedpalette", true);
        boardConfig.set("settings.resetonradiusexit", false);

        boardConfig.set("scenes.scene1.object1.type", "background");
		boardConfig.set("scenes.scene1.object1.color", "43 136 207");

        boardConfig.set("scenes.scene1.object2.type", "text");
        boardConfig.set("scenes.scene1.object2.color", "255 255 255");
        boardConfig.set("scenes.scene1.object2.fontsize", 25);
        boardConfig.set("scenes.scene1.object2.text", plugin.getMessageProvider().getMessage(Message.SELECTION_COMPLETE_TEXT1));

        boardConfig.set("scenes.scene1.object3.type", "text");
        boardConfig.set("scenes.scene1.object3.color", "255 255 255");
        boardConfig.set("scenes.scene1.object3.fontsize", 15);
        boardConfig.set("scenes.scene1.object3.y", 70);
        boardConfig.set("scenes.scene1.object3.text", plugin.getMessageProvider().getMessage(Message.SELECTION_COMPLETE_TEXT2));

        boardConfig.createSection("displays.default");
        location.saveToConfig(boardConfig.getConfigurationSection("displays.default"));

        // readBoard compares this value with the current plugin version and with its migration
        // thresholds.
        boardConfig.set("internal.pluginversion", plugin.getDescription().getVersion());

        try {
            boardConfig.save(boardFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void resetBoard(String boardName) {

        // Reloads the file from disk, replacing the cached configuration and any unsaved changes
        // to it, then builds the board again.
        File boardFile = new File(boardsDirectory.getAbsolutePath() + File.separator + boardName + ".yml");

        FileConfiguration boardConfig = YamlConfiguration.loadConfiguration(boardFile);
        boardConfigs.put(boardName, boardConfig);
        boardFiles.put(boardName, boardFile);

        readBoard(boardName);
    }

    public void readBoard(String name) {

        // The name must already be in both maps; an unknown name gives a null config, and the
        // contains call below throws.
        FileConfiguration boardConfig = getBoardConfig(name);
        File boardFile = getBoardFile(name);

        boolean changed = false;

        // A file without a settings section creates no board.
        if (!boardConfig.contains("settings")) return;

        // The stored version string is parsed as a number, for example 17.6; a missing or
        // non-numeric value throws here, which loadBoards catches per board.
        double configVersion = Double.parseDouble(boardConfig.getString("internal.pluginversion"));

        // The stored version is updated only when the running plugin's version is higher.
        if (Double.parseDouble(plugin.getDescription().getVersion()) > configVersion) {
            boardConfig.set("internal.pluginversion", plugin.getDescription().getVersion());
            changed = true;
        }

        if (!boardConfig.contains("settings.global")) {
            boardConfig.set("settings.global", false);
            changed = true;
        }
        if (!boardConfig.contains("settings.advancedpalette")) {
            boardConfig.set("settings.advancedpalette", true);
            changed = true;
        }

        if (!boardConfig.contains("settings.resetonradiusexit")) {
            boardConfig.set("settings.resetonradiusexit", false);
            changed = true;
        }

        // Files older than 7 replace each centered flag with an alignment string. For example,
        // scenes.s1.o2.centered true becomes scenes.s1.o2.alignment center; the 9 removed
        // characters are .centered.
        if (configVersion < 7d) {
            for (String key : boardConfig.getKeys(true)) {

                String keyName = key.substring(key.lastIndexOf('.') + 1);

                if (keyName.equalsIgnoreCase("centered")) {

                    boolean centered = boardConfig.getBoolean(key);
                    boardConfig.set(key, null);

                    boardConfig.set((key.substring(0, key.length() - 9) + ".alignment"), centered ? "center" : "left");
                }
            }
        }

        // Files older than 17.6 keep their display position under internal.locations. This block
        // fills in defaults, converts the position into a BoardLocation saved under
        // displays.default, and drops the old internal section.
        if (configVersion < 17.6) {

            if (!boardConfig.contains("settings.distance"))
                boardConfig.set("settings.distance", 30f);

            if (!boardConfig.contains("settings.invisible"))
                boardConfig.set("settings.invisible", true);

            if (!boardConfig.contains("settings.glow"))
                boardConfig.set("settings.glow", true);

            // Both location strings must exist in such files, otherwise split is called on null
            // and the read fails.
            String[] firstLoc = boardConfig.getString("internal.locations.firstlocation").split(":");
            String[] secondLoc = boardConfig.getString("internal.locations.secondlocation").split(":");

            WorldLocation firstLocation = new WorldLocation(firstLoc);
            WorldLocation secondLocation = new WorldLocation(secondLoc);

            if (!boardConfig.contains("internal.locations.direction")) {
                // Old files have no up flags, so false is passed for both, and a board found to
                // lie in one horizontal plane is given UP rather than DOWN.
                String direction = directionFromLoc(firstLocation, false, secondLocation, false).name().toLowerCase();
                boardConfig.set("internal.locations.direction", direction);
            }

            if (!boardConfig.contains("internal.locations.down")) {
                WorldDirection direction = WorldDirection.valueOf(boardConfig.getString("internal.locations.direction").toUpperCase());
                String down = downFromLoc(firstLocation, secondLocation, direction).name().toLowerCase();
                boardConfig.set("internal.locations.down", down);
            }

            double distance = boardConfig.getDouble("settings.distance");
            WorldDirection direction = WorldDirection.valueOf(boardConfig.getString("internal.locations.direction").toUpperCase());
            WorldDirection down = WorldDirection.valueOf(boardConfig.getString("internal.locations.down").toUpperCase());
            boolean invisible = boardConfig.getBoolean("settings.invisible");
            boolean glow = boardConfig.getBoolean("settings.glow");

            // This also removes internal.pluginversion, which is written again at the end of the
            // block.
            boardConfig.set("internal", null);

            BoardLocation boardLocation = new BoardLocation(firstLocation, secondLocation, direction, down, distance, invisible, glow);

            if (!boardConfig.isConfigurationSection("displays.default"))
                boardConfig.createSection("displays.default");

            boardLocation.saveToConfig(boardConfig.getConfigurationSection("displays.default"));

            boardConfig.set("internal.pluginversion", plugin.getDescription().getVersion());
            changed = true;
        }

        // distance, invisible and glow are now stored per display, so any copies left under
        // settings are removed on each read.
        if (boardConfig.contains("settings.glow")) {
            boardConfig.set("settings.glow", null);
            changed = true;
        }
        if (boardConfig.contains("settings.invisible")) {
            boardConfig.set("settings.invisible", null);
            changed = true;
        }
        if (boardConfig.contains("settings.distance")) {
            boardConfig.set("settings.distance", null);
            changed = true;
        }

        // The file is rewritten only when a step above changed the configuration.
        if (changed) {
            try {
                boardConfig.save(boardFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean resetOnRadiusExit = boardConfig.getBoolean("settings.resetonradiusexit");
        boolean global = boardConfig.getBoolean("settings.global");
        boolean advancedPalette = boardConfig.getBoolean("settings.advancedpalette");
        // No default is written for dithering, so an absent key reads as false.
        boolean dithering = boardConfig.getBoolean("settings.dithering");

        // A displays section is required; files written by writeBoard or migrated above have
        // displays.default.
        ConfigurationSection displaySection = boardConfig.getConfigurationSection("displays");

        HashMap<String, BoardLocation> boardLocations = new HashMap<>();

        // Only subsections become locations; plain values under displays are ignored.
        for (String key : displaySection.getKeys(false)) {
            if (displaySection.isConfigurationSection(key))
                boardLocations.put(key, new BoardLocation(displaySection.getConfigurationSection(key)));
        }

        RenderProperties renderProperties = new RenderProperties(advancedPalette, dithering);
        BoardName boardName = new BoardName(name, plugin);
        BoardProperties boardProperties
                = new BoardProperties(boardName, renderProperties, resetOnRadiusExit, global, boardLocations);
        BoardManager boardManager = new BoardManagerImplementation(plugin, boardConfig);
        plugin.getBoardDataProvider().createBoard(new BoardData(plugin, boardProperties, boardManager));

    }

    public void createBoard(Selection firstSelection, Selection secondSelection, String name) {
        WorldLocation firstLocation = new WorldLocation(firstSelection.getBlock().getLocation());
        boolean firstUp = firstSelection.getUp();
        WorldLocation secondLocation = new WorldLocation(secondSelection.getBlock().getLocation());
        boolean secondUp = secondSelection.getUp();
        WorldDirection direction = directionFromLoc(firstLocation, firstUp, secondLocation, secondUp);
        WorldDirection down = downFromLoc(firstLocation, secondLocation, direction);
        // New boards get a distance of 30 with invisible and glow on, the same defaults the 17.6
        // migration fills in.
        plugin.getBoardConfigManager().writeBoard(new BoardLocation(firstLocation, secondLocation, direction, down, 30.0, true, true), name);
        plugin.getBoardConfigManager().readBoard(name);
    }

    /**
     * Checked in order. Equal X gives a wall facing WEST when the first Z is smaller and EAST
     * otherwise. Equal Z gives SOUTH when the first X is smaller and NORTH otherwise. Equal Y
     * gives DOWN only when both selections have up set, and UP otherwise. Any other pair gives
     * DOWN. Example: (5,64,0) and (5,70,10) give WEST.
     */
    public WorldDirection directionFromLoc(WorldLocation firstLocation, boolean firstUp, WorldLocation secondLocation, boolean secondUp) {

        WorldDirection direction;

        if (firstLocation.getX() == secondLocation.getX()) {
            if (firstLocation.getZ() < secondLocation.getZ()) {
                direction = WorldDirection.WEST;
            } else {
                direction = WorldDirection.EAST;
            }
        } else if (firstLocation.getZ() == secondLocation.getZ()) {
            if (firstLocation.getX() < secondLocation.getX()) {
                direction = WorldDirection.SOUTH;
            } else {
                direction = WorldDirection.NORTH;
            }
        } else if (firstLocation.getY() == secondLocation.getY()) {
            if (firstUp && secondUp) {
                direction = WorldDirection.DOWN;
            } else {
                direction = WorldDirection.UP;
            }
        } else {
            direction = WorldDirection.DOWN;
        }
        return direction;
    }

    public WorldDirection downFromLoc(WorldLocation firstLocation, WorldLocation secondLocation, WorldDirection direction) {

        WorldDirection down;

        // For UP and DOWN, the base is WEST when the second Z is larger and SOUTH otherwise. It is
        // turned right or left respectively when the second X is not larger, then turned right
        // once more for DOWN. Example: UP from (0,64,0) to (4,64,6) stays WEST. Any other
        // direction gives DOWN.
        if (direction == WorldDirection.UP || direction == WorldDirection.DOWN) {

            if (secondLocation.getZ() > firstLocation.getZ()) {
                down = WorldDirection.WEST;
                if (secondLocation.getX() <= firstLocation.getX()) {
                    down = down.right();
                }
            } else  {
                down = WorldDirection.SOUTH;
                if (secondLocation.getX() <= firstLocation.getX()) {
                    down = down.left();
                }
            }
            if (direction == WorldDirection.DOWN) {
                down = down.right();
            }
        } else {
            down = WorldDirection.DOWN;
        }
        return down;
    }

    /**
     * Acts only for names cached in boardConfigs. The boardFiles entry stays, and the file path is
     * rebuilt from the boards folder rather than taken from that map.
     */
    public void deleteBoardFile(String name) {
        if (boardConfigs.containsKey(name)) {
            boardConfigs.remove(name);

            File boardConfigFile = new File(boardsDirectory.getAbsolutePath() + File.separator + name + ".yml");
            boardConfigFile.delete();
        }
    }

    /**
     * Returns the live list, so callers see later additions and clears.
     */
    public ArrayList<Font> getFonts() {
        return fonts;
    }

    public void clearFonts() {
        fonts.clear();
    }

    public FileConfiguration getBoardConfig(String name) {
        return boardConfigs.get(name);
    }

    public File getBoardFile(String name) {
        return boardFiles.get(name);
    }

    /**
     * The folder getters return null until loadBoards has run once.
     */
    public File getPalettesDirectory() {
        return palettesDirectory;
    }

    public File getBoardsDirectory() {
        return boardsDirectory;
    }

    public File getFontsDirectory() {
        return fontsDirectory;
    }

    public File getImagesDirectory() {
        return imagesDirectory;
    }

    public File getMusicDirectory() {
        return musicDirectory;
    }
}

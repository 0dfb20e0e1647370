/*
 * Builds ordered maps of board objects and board functions from the child sections of a config
 * section. For each entry the registered providers are asked, in registration order, for an
 * instance matching its lowercased type, and the first non-null instance wins. Each instance takes
 * its parent's values first and then its own section's values.
 */
package com.fennorex.board;

import com.fennorex.FennoRex;
import com.fennorex.board.rendering.BoardObject;
import com.fennorex.board.rendering.BoardObjectProvider;
import com.fennorex.board.scripting.BoardFunction;
import com.fennorex.board.scripting.BoardFunctionProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public class ConfigParser {

  /**
   * Both lists grow only through the register methods and keep their order, which decides which
   * provider claims a type.
   */
  private final List<BoardObjectProvider> boardObjectProviders = new ArrayList<>();
  private final List<BoardFunctionProvider> boardFunctionProviders = new ArrayList<>();

  private final FennoRex plugin;

  public ConfigParser(FennoRex plugin) {
    this.plugin = plugin;
  }

  /**
   * Converts a boards config.yml to a set of board objects.
   * @param configSection A boards config.yml section
   * @return The set of board objects
   */
  public LinkedHashMap<String, BoardObject> getBoardObjects(ConfigurationSection configSection, BoardObject parent) {
    // A LinkedHashMap keeps entries in the key order getKeys returns; a null section gives an
    // empty map.
    LinkedHashMap<String, BoardObject> objects = new LinkedHashMap<>();
    if (configSection == null) {
      return objects;
    }

    for (String objectName : configSection.getKeys(false)) {
      try {
        // A key whose value is not a section gives null here, so the contains call throws
        // NullPointerException, which is caught and reported through the parent's board view; with
        // a null parent that report throws too and leaves the method.
        ConfigurationSection objectSection = configSection.getConfigurationSection(objectName);

        if (!objectSection.contains("type")) {
          continue;
        }

        BoardObject boardObject = null;
        for (BoardObjectProvider boardObjectProvider : boardObjectProviders) {
          // A type of "Text" is passed as "text", so type names match in any case; entries no
          // provider matches are dropped without an error.
          boardObject = boardObjectProvider.getBoardObject(objectSection.getString("type").toLowerCase());
          if (boardObject != null) {
            break;
          }
        }

        if (boardObject != null) {
          // Parent values are applied first so the section's own values are set last.
          boardObject.inheritFromParent(parent);
          boardObject.setValues(objectSection);
          objects.put(objectName, boardObject);
        }
      } catch (NullPointerException e) {
        parent.getBoardView().printError();
      }
    }
    return objects;
  }

  /**
   * Converts a boards config.yml to a set of board functions.
   * @param configSection A boards config.yml section
   * @return The set of board functions
   */
  public LinkedHashMap<String, BoardFunction> getBoardFunctions(ConfigurationSection configSection, BoardObject parent) {
    LinkedHashMap<String, BoardFunction> functions = new LinkedHashMap<>();
    if (configSection == null) {
      return functions;
    }

    for (String functionName : configSection.getKeys(false)) {
      try {
        ConfigurationSection functionSection = configSection.getConfigurationSection(functionName);

        if (!functionSection.contains("type")) {
          continue;
        }

        BoardFunction boardFunction = null;
        for (BoardFunctionProvider boardFunctionProvider : boardFunctionProviders) {
          // Works as in getBoardObjects: lowercased type, first non-null provider wins, and a
          // missing type or no match skips the entry.
          boardFunction = boardFunctionProvider.getBoardFunction(functionSection.getString("type").toLowerCase());
          if (boardFunction != null) {
            break;
          }
        }

        if (boardFunction != null) {
          boardFunction.inheritFromParent(parent);
          boardFunction.setValues(functionSection);
          functions.put(functionName, boardFunction);
        }
      } catch (NullPointerException e) {
        parent.getBoardView().printError();
      }
    }
    return functions;
  }

  public void registerBoardObjectProvider(BoardObjectProvider boardObjectProvider) {
    this.boardObjectProviders.add(boardObjectProvider);
  }

  public void registerBoardFunctionProvider(BoardFunctionProvider boardFunctionProvider) {
    boardFunctionProviders.add(boardFunctionProvider);
  }
}

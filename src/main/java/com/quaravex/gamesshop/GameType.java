/*
 * Reads an article map's "contentType" entry as a GameType, with small type tests built on that
 * lookup.
 */
package com.quaravex.gamesshop;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

public enum GameType {
  GAME,       //apk
  ONLINE_GAME,
  CLOUD_GAME,
  UNKNOWN;

  @NonNull
  public static GameType ofArticle(@Nullable HashMap<String, Object> article) {
    if (article != null && article.containsKey("contentType")) {
      // Enum.valueOf throws when the entry is null or names no constant, and the cast throws when
      // the value is not a String.
      return GameType.valueOf((String) article.get("contentType"));
    } else {
      // A null map or a missing key gives UNKNOWN.
      return UNKNOWN;
    }
  }

  public static boolean isApk(HashMap<String, Object> article) {
    return ofArticle(article) == GAME;
  }

  public static boolean isOnline(HashMap<String, Object> article) {
    return ofArticle(article) == ONLINE_GAME;
  }

  public static boolean isCloud(HashMap<String, Object> article) {
    return ofArticle(article) == CLOUD_GAME;
  }

  public static boolean isCloudOrOnlineGame(HashMap<String, Object> article) {
    GameType type = ofArticle(article);
    return type == CLOUD_GAME || type == ONLINE_GAME;
  }
}

package meteor.test.and.grade.internet.connection.speed.results;

import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;

/**
 * Holds whether an app config is chosen by the user, and at what position it would be presented.
 */
public final class AppStatus {
  public AppConfig config;
  public boolean chosen;
  /**
   * Stays -1 unless the config is chosen, since only chosen configs read a position from the
   * cache.
   */
  public int slotIndex = -1;

  public AppStatus(AppConfig config) {
    this.config = config;
    this.chosen = AppChoiceCache.getInstance().isChosen(config.name);
    if (this.chosen) {
      this.slotIndex = AppChoiceCache.getInstance().getPosition(config.name);
    }
  }

}

package meteor.test.and.grade.internet.connection.speed.results.requirements;

/**
 * The four ratings, best first. The level is the rank, 0 for the best.
 */
public enum PerformanceRating {
  AWESOME(0),
  VERY_GOOD(1),
  OK(2),
  POOR(3);

  public final int level;

  PerformanceRating(int level) {
    this.level = level;
  }
}

/*
 * Holds one rating with a maximum latency and minimum download and upload thresholds. Metric ints
 * pick a threshold through getThreshold or Builder.set. getComparison says whether a higher or
 * lower value is better, which RequirementSet uses when merging and rating.
 */
package meteor.test.and.grade.internet.connection.speed.results.requirements;

import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures the latency and speed thresholds for a given performance rating.
 */
public final class PerformanceRequirement {
  public long maxLatency = 0;
  public long minDownload = 0;
  public long minUpload = 0;
  PerformanceRating rating;

  public PerformanceRequirement(PerformanceRating rating, long maxLatency, long minDownload, long minUpload) {
    this.rating = rating;
    this.maxLatency = maxLatency;
    this.minDownload = minDownload;
    this.minUpload = minUpload;
  }

  /**
    Recreates obj from the JSON format used in app_performance_config.json,
    with the keys "perf", "maxLat", "minDl" and "minUl".
   */
  public PerformanceRequirement(JSONObject app) {
    // Fields set before a failure keep their values and the rest stay 0; for example, a missing
    // "minUl" leaves minUpload at 0. An unknown "perf" name makes valueOf throw
    // IllegalArgumentException, which is caught, leaving rating null and every threshold 0.
    try {
      this.rating = PerformanceRating.valueOf(app.getString("perf"));
      this.maxLatency = app.getLong("maxLat");
      this.minDownload = app.getLong("minDl");
      this.minUpload = app.getLong("minUl");
    } catch (JSONException | IllegalArgumentException e) {
      ErrorLogger.logException(e);
    }
  }

  /**
   * An unknown metric returns 0.
   */
  public long getThreshold(int metric) {
    long threshold = 0;
    switch (metric) {
      case Metric.DOWNLOAD: threshold = this.minDownload; break;
      case Metric.UPLOAD: threshold = this.minUpload; break;
      case Metric.LATENCY: threshold = this.maxLatency; break;
    }
    return threshold;
  }

  /**
   * An unknown metric is treated as lower-is-better.
   */
  public static int getComparison(int metric) {
    int comparison = Comparison.LOWER_IS_BETTER;
    switch (metric) {
      case Metric.DOWNLOAD: comparison = Comparison.HIGHER_IS_BETTER; break;
      case Metric.UPLOAD: comparison = Comparison.HIGHER_IS_BETTER; break;
      case Metric.LATENCY: comparison = Comparison.LOWER_IS_BETTER; break;
    }
    return comparison;
  }

  public static final class Comparison {
    public static final int HIGHER_IS_BETTER = 1;
    public static final int LOWER_IS_BETTER = 2;

    static private final int[] comparisons = {
            Comparison.HIGHER_IS_BETTER,
            Comparison.LOWER_IS_BETTER
    };
  }

  public static final class Metric {
    public static final int DOWNLOAD = 1;
    public static final int UPLOAD = 2;
    public static final int LATENCY = 3;

    static private final int[] metrics = {
      Metric.DOWNLOAD,
      Metric.UPLOAD,
      Metric.LATENCY
    };
    /**
     * Returns a copy, so callers cannot change the shared array.
     */
    static public int[] getMetrics() {
      return metrics.clone();
    }
  }

  /**
   * The rating is package-private and set directly by callers. Any metric never set stays 0, and
   * set ignores unknown metrics.
   */
  public static final class Builder {
    long maxLatency;
    long minDownload;
    long minUpload;
    PerformanceRating rating;
    public Builder() { }

    public Builder set(int metric, long threshold) {
      switch (metric) {
        case Metric.DOWNLOAD: this.minDownload = threshold; break;
        case Metric.UPLOAD: this.minUpload = threshold; break;
        case Metric.LATENCY: this.maxLatency = threshold; break;
      }
      return this;
    }

    public PerformanceRequirement build() {
      return new PerformanceRequirement(this.rating, this.maxLatency, this.minDownload, this.minUpload);
    }
  }
}

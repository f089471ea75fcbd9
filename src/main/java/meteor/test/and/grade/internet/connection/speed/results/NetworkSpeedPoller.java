package meteor.test.and.grade.internet.connection.speed.results;

import android.os.Handler;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.callbacks.StringListener;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRequirement;
import meteor.test.and.grade.internet.connection.speed.results.requirements.RequirementSet;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtils;

/**
 * Tracks a test result and polls for a change in its relative-time label, notifying the listener
 * when it changes.
 */
public final class NetworkSpeedPoller {
  public StringListener listener;
  public String timeAgoText = "";
  String latestTimeAgoText = "";
  /**
   * new Handler() binds to the looper of the constructing thread, so the poller must be created on
   * a looper thread.
   */
  Handler handler = new Handler();
  public boolean enabled = false;
  public int downloadColor = 0;
  public int uploadColor = 0;
  public int latencyColor = 0;

  public PerformanceRating rating;
  public PerformanceRating downloadLevel;
  public PerformanceRating uploadLevel;
  public PerformanceRating latencyLevel;

  /**
   * Reposts itself every 30 seconds until stop() removes it, and calls the listener only when the
   * formatted text changes.
   */
  Runnable refreshTask = new Runnable() {
    public void run() {
      latestTimeAgoText = TimeUtils.formatRelativeTime(result.timestamp);

      if (!latestTimeAgoText.equals(timeAgoText)) {
        timeAgoText = latestTimeAgoText;
        if (listener != null) {
          listener.onChanged(timeAgoText);
        }
      }

      // Reschedule the task to run in 30 seconds
      handler.postDelayed(refreshTask, 30000);
    }
  };

  public TestResult result;

  // Combined requirement set of all app configs
  private RequirementSet requirements;

  public NetworkSpeedPoller(TestResult result) {
    this.result = result;
    this.requirements = AppPerformanceConfig.getRequirementSet(Application.getAppContext());

    // With no requirements or no result, the ratings stay null and 0 and no refresh is ever
    // posted.
    if (requirements == null || this.result == null) {
      return;
    }

    // Seeding timeAgoText means the first run notifies the listener only if the label has already
    // changed.
    timeAgoText = TimeUtils.formatRelativeTime(this.result.timestamp);

    // Kick the handler immediately, then it will reschedule itself to run in 30 seconds
    handler.post(refreshTask);

    this.rating = AppPerformanceConfig.rateApp(Application.getAppContext(), this.result);

    this.downloadLevel = requirements.ratingFor(this.result.downloadSpeed, PerformanceRequirement.Metric.DOWNLOAD);
    this.downloadColor = ThemeColors.INSTANCE.rateColor(downloadLevel);

    this.uploadLevel = requirements.ratingFor(this.result.uploadSpeed, PerformanceRequirement.Metric.UPLOAD);
    this.uploadColor = ThemeColors.INSTANCE.rateColor(uploadLevel);

    this.latencyLevel = requirements.ratingFor(this.result.medianLatency, PerformanceRequirement.Metric.LATENCY);
    this.latencyColor = ThemeColors.INSTANCE.rateColor(latencyLevel);
  }

  /**
   * Without this call the task keeps rescheduling itself and keeps this poller reachable.
   */
  public void stop() {
    if (handler != null && refreshTask != null) {
      handler.removeCallbacks(refreshTask);
    }
  }
}

/*
 * Builds one app's config from a JSON object: its overall RequirementSet and a RequirementSet for
 * each activity. It also rates a TestResult by the first requirement, best to worst, that the
 * result passes on all three metrics. A JSONException in the constructor is logged, and fields not
 * yet set stay null; for example, a missing "activities" key leaves activities and iconPath null.
 */
package meteor.test.and.grade.internet.connection.speed.results.requirements;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.ResourceIdCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig {
  public String packageName;
  public String name;
  public RequirementSet overallRequirements;
  public List<ActivityConfig> activities;

  private String iconPath;

  public AppConfig(JSONObject json) {
    try {
      this.packageName = json.getString("package");
      this.name = json.getString("name");
      overallRequirements = new RequirementSet(json.getJSONArray("overall_requirements"));
      parseActivities(json.getJSONArray("activities"));
      this.iconPath = json.getString("icon_path");
    } catch (JSONException e) {
      ErrorLogger.logException(e);
    }
  }

  /**
   * A malformed entry is logged and skipped, so activities can be shorter than the JSON array.
   */
  private void parseActivities(JSONArray activitiesJSON) {
    activities = new ArrayList<>();
    for (int i = 0; i < activitiesJSON.length(); i += 1) {
      ActivityConfig activityConfig;
      try {
        activityConfig = new ActivityConfig(activitiesJSON.getJSONObject(i));
        activities.add(activityConfig);
      } catch (JSONException e) {
        ErrorLogger.logError("JSONException", e);
      }
    }
  }

  /**
   * For example, the name "Video Calls" gives "icon_video_calls". A null name throws
   * NullPointerException.
   */
  public String getIconName() {
    return "icon_" + name.toLowerCase().replace(" ", "_");
  }

  public int getIconResId(Context context) {
    return ResourceIdCache.getResourceId(this.getIconName(), Drawable.class, context);
  }

  public PerformanceRating rateFor(TestResult result) {
    return rateRequirements(overallRequirements, result);
  }

  /**
   * All three comparisons are strict, so a value equal to a threshold fails. For example, with
   * maxLatency 100, minDownload 5000 and minUpload 1000, a result of latency 80, download 6000 and
   * upload 1000 fails on upload and moves to the next requirement. POOR is returned when none
   * match.
   */
  public static PerformanceRating rateRequirements(RequirementSet requirements, TestResult result) {
    if (requirements == null || result == null) {
      // There's no way to rate the result without the requirements, so return null
      return null;
    }

    List<PerformanceRequirement> requirementsList = requirements.getAllRequirements();
    for (PerformanceRequirement requirement: requirementsList) {
      if (result.medianLatency < requirement.maxLatency
              && result.downloadSpeed > requirement.minDownload
              && result.uploadSpeed > requirement.minUpload) {
        return requirement.rating;
      }
    }

    return PerformanceRating.POOR;
  }

  /**
   * This is an inner class, so each instance holds its enclosing AppConfig. A JSONException leaves
   * key or requirements null.
   */
  public final class ActivityConfig {
    public String key;
    public RequirementSet requirements;

    public ActivityConfig(JSONObject json) {
      try {
        this.key = json.getString("key");
        this.requirements = new RequirementSet(json.getJSONArray("requirements"));
      } catch (JSONException e) {
        ErrorLogger.logError("JSONException", e);
      }
    }
  }
}

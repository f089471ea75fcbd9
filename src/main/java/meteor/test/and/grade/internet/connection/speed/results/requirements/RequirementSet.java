package meteor.test.and.grade.internet.connection.speed.results.requirements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores all of the ratings requirements for a given set of requirements (usually the set for an
 * app performance or a set having only one requirement used by an app).
 *
 * It has a couple of constructors for conversion from a collection. Each requirement is stored by
 * its rating type.
 */
public final class RequirementSet {
  private static float scale = 1.0f; // Multiplier applied to the AWESOME thresholds
  private Map<PerformanceRating,PerformanceRequirement> requirementsByRating;

  /**
   * A later entry with the same rating replaces an earlier one. An entry whose rating failed to
   * parse is stored under the null key.
   */
  public RequirementSet(JSONArray json) {
    requirementsByRating = new HashMap<>();
    for (int i = 0; i < json.length(); i++) {
      try {
        JSONObject requirement = json.getJSONObject(i);
        PerformanceRequirement r = new PerformanceRequirement(requirement);
        requirementsByRating.put(r.rating, r);
      } catch (JSONException e) {
        ErrorLogger.logException(e);
      }
    }
  }

  /**
   * For each rating, keeps the highest download and upload minimum and the lowest latency maximum
   * across all sets. For example, minimums of 500 and 800 merge to 800, and latency maxima of 100
   * and 60 merge to 60. Every set must hold all four ratings, or the lookup returns null and this
   * throws.
   */
  public RequirementSet(List<RequirementSet> requirements) {
    requirementsByRating = new HashMap<>();
    for(RequirementSet r: requirements) {
      for (PerformanceRating rating : PerformanceRating.values()) {
        PerformanceRequirement.Builder requirement = new PerformanceRequirement.Builder();
        for(int metric: PerformanceRequirement.Metric.getMetrics()) {
          long threshold = r.requirementsByRating.get(rating).getThreshold(metric);
          // The first set for a rating is stored as is, so its later metrics compare against their
          // own values.
          if(!requirementsByRating.containsKey(rating)) {
            requirementsByRating.put(rating, r.requirementsByRating.get(rating));
            // The builder replaces the stored entry below, so it must carry this threshold too
            requirement.rating = rating;
            requirement.set(metric, threshold);
          } else  {
            requirement.rating = rating;
            long existingThreshold = requirementsByRating.get(rating).getThreshold(metric);
            if (PerformanceRequirement.getComparison(metric)
                    == PerformanceRequirement.Comparison.HIGHER_IS_BETTER) {
              // For meeting the "X or better" rating then the value must be greater than or equal to
              // the value which applies to ALL apps rated as "X or better".
              if (threshold > existingThreshold) {
                requirement.set(metric, threshold);
              } else {
                requirement.set(metric, existingThreshold);
              }
            } else {
              // For meeting the "X or better" rating then the value must be less than or equal to
              // the lowest of the values of all apps rated as "X or better".
              if (threshold < existingThreshold) {
                requirement.set(metric, threshold);
              } else {
                requirement.set(metric, existingThreshold);
              }
            }
          }
        }
        requirementsByRating.put(rating, requirement.build());
      }
    }
    // Scaling runs once after merging; with scale 1.0 the AWESOME values are unchanged. An empty
    // list leaves no AWESOME entry and this throws.
    PerformanceRequirement r = requirementsByRating.get(PerformanceRating.AWESOME);
    PerformanceRequirement.Builder requirement = new PerformanceRequirement.Builder();
    requirement.rating = PerformanceRating.AWESOME;
    requirement.minDownload = Math.round(r.minDownload * scale);
    requirement.minUpload = Math.round(r.minUpload * scale);
    requirement.maxLatency = Math.round(r.maxLatency * scale);
    requirementsByRating.put(PerformanceRating.AWESOME, requirement.build());
  }

  public PerformanceRequirement getRequirement(PerformanceRating rating) {
    return requirementsByRating.get(rating);
  }

  /**
   * Ordered best to worst because callers take the first match. A rating missing from the map
   * is left out.
   */
  public List<PerformanceRequirement> getAllRequirements() {
    List<PerformanceRequirement> allRequirementsList = new ArrayList<>();
    allRequirementsList.add(getRequirement(PerformanceRating.AWESOME));
    allRequirementsList.add(getRequirement(PerformanceRating.VERY_GOOD));
    allRequirementsList.add(getRequirement(PerformanceRating.OK));
    allRequirementsList.add(getRequirement(PerformanceRating.POOR));
    allRequirementsList.removeAll(Collections.singleton(null));
    return allRequirementsList;
  }

  /**
   * Returns the first rating, best first, whose threshold the value meets. Here equal values pass,
   * unlike in rateRequirements.
   */
  public PerformanceRating ratingFor(long result, int metric) {
    for (PerformanceRequirement requirement: getAllRequirements()) {
      long threshold = requirement.getThreshold(metric);
      // Speed results under 1000 are compared against the threshold times 1000, e.g. a threshold
      // of 5 becomes 5000 for a result of 999.
      if (metric != PerformanceRequirement.Metric.LATENCY && result < 1000) {
        threshold *= 1000;
      }
      if (PerformanceRequirement.getComparison(metric) == PerformanceRequirement.Comparison.HIGHER_IS_BETTER) {
        if (result < threshold) {
          continue;
        }
        return requirement.rating;
      } else {
        // A lower result is better, e.g. latency
        if (result < 0) {
          return PerformanceRating.POOR;
        } else if (result > threshold) {
          continue;
        }
        return requirement.rating;
      }
    }
    return PerformanceRating.POOR;
  }

  public String toString(){
    return requirementsByRating != null ? requirementsByRating.toString() : "mRequirementMap NULL";
  }

}

/*
 * Pairs a TextView with the map filter value it shows, holding both in public fields.
 */
package meteor.test.and.grade.internet.connection.speed.results;

import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;

public final class TextBinding {
  public TextView view;
  public AppPreferences.MapFilter value;

  public TextBinding(TextView view, AppPreferences.MapFilter value) {
    this.view = view;
    this.value = value;
  }
}

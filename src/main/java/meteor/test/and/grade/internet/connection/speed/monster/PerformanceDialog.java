package meteor.test.and.grade.internet.connection.speed.monster;

import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;

/**
 * The legend of the app performance ratings, shown as a MonsterDialog extension under the apps tip.
 */
public final class PerformanceDialog {
  public View view;

  public PerformanceDialog() {
    view = LayoutInflater.from(Application.getAppContext())
        .inflate(R.layout.monster_extension_performance, null);
  }
}

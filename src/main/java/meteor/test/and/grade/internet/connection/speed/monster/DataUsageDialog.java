package meteor.test.and.grade.internet.connection.speed.monster;

import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;

/**
 * The data usage warning shown as a MonsterDialog extension, with its "don't show again" box.
 */
public final class DataUsageDialog {
  public View view;

  public DataUsageDialog() {
    view = LayoutInflater.from(Application.getAppContext())
        .inflate(R.layout.monster_extension_data_usage, null);
  }
}

package meteor.test.and.grade.internet.connection.speed.monster;

import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;

/**
 * The grade experience offer shown as a MonsterDialog extension, with its "don't show again" box.
 */
public final class GradeExperienceDialog {
  public View view;

  public GradeExperienceDialog() {
    view = LayoutInflater.from(Application.getAppContext())
        .inflate(R.layout.monster_extension_grade_experience, null);
  }
}

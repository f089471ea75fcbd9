package meteor.test.and.grade.internet.connection.speed.monster;

import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

/**
 * The shader is transparent at the anchor centre and reaches the overlay colour at twice the
 * anchor width. CLAMP keeps the full colour beyond that radius.
 */
final class MonsterDialog$3 extends ShapeDrawable.ShaderFactory {
  final MonsterDialog dialog;

  MonsterDialog$3(MonsterDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final Shader resize(int width, int height) {
    // Recomputed on every resize from the anchor's current screen position. It needs anchorView to
    // be non-null.
    int[] anchorLocation = SystemUtils.getScreenLocation(this.dialog.anchorView);
    RadialGradient gradient = new RadialGradient(
        anchorLocation[0] + this.dialog.anchorView.getWidth() / 2, anchorLocation[1] +
        this.dialog.anchorView.getHeight() / 2, this.dialog.anchorView.getWidth() * 2,
        0, MonsterDialog.overlayColor, Shader.TileMode.CLAMP);
    return gradient;
  }
}

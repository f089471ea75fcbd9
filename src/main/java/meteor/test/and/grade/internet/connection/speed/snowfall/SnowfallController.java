package meteor.test.and.grade.internet.connection.speed.snowfall;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lets snow fall over a screen's content for the holiday mode. The flakes are added on top of the
 * container's own views and do not take touches.
 */
public final class SnowfallController {
  private static final int FLAKE_COUNT = 40;

  public ViewGroup container;
  public List<Snowflake> snowflakes = new ArrayList<>();
  private final Random random = new Random();

  public SnowfallController(ViewGroup container) {
    this.container = container;
  }

  /**
   * Adds and starts the flakes, sized to the container as it is laid out now. Does nothing while
   * it is already snowing.
   */
  public void start() {
    if (!snowflakes.isEmpty()) {
      return;
    }
    for (int i = 0; i < FLAKE_COUNT; i++) {
      Snowflake snowflake = new Snowflake(container.getContext(), container.getWidth(),
          container.getHeight(), random);
      container.addView(snowflake.view);
      snowflakes.add(snowflake);
      snowflake.start();
    }
  }
}

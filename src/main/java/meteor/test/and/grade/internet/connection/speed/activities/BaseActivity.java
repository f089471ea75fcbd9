package meteor.test.and.grade.internet.connection.speed.activities;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import meteor.test.and.grade.internet.connection.speed.snowfall.SnowfallController;

/**
 * The base of the app's screens. In holiday mode a screen can hold a snowfall over its content.
 */
public class BaseActivity extends AppCompatActivity {
    protected SnowfallController snowfallController;

    /**
     * Starts the snowfall once the content has been laid out, so its size is known.
     */
    public class SetUpdateLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final View content;

        public SetUpdateLayoutListener(View content) {
            this.content = content;
        }

        @Override
        public void onGlobalLayout() {
            content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            snowfallController = new SnowfallController((ViewGroup) content);
            snowfallController.start();
        }
    }
}

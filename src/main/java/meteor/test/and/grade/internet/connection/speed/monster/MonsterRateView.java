/*
 * Builds a five-star rating panel from a layout. Tapping a star records a rating from 1 to 5,
 * fills that many stars and asks a Refreshable context to refresh. The nested listeners share the
 * view's rating, context and dialog. One fades in the store link after an animation, one opens the
 * store listing and records that the user rated, and one logs a decline; both click listeners
 * dismiss the dialog.
 */
package meteor.test.and.grade.internet.connection.speed.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callbacks.Refreshable;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;

/**
 * The view holding the rate stars
 *
 */
public final class MonsterRateView {
  /**
   * 0 until a star is tapped, then 1 to 5; it is sent with every analytics event.
   */
  public int rating = 0;
  /**
   * Five star buttons in display order; index i stands for rating i + 1.
   */
  ImageButton[] stars;
  public View view;
  /**
   * Used for the store intent and the toast, and refreshed on a rating change when it is a
   * Refreshable.
   */
  public Context context;
  public MonsterDialog dialog;
  public LinearLayout starsLayout;
  TextView googlePlayLink;

  public MonsterRateView(Context context) {
    this.context = context;
    // Inflation uses the application context, not the context passed in.
    LayoutInflater inflater = (LayoutInflater) Application.getAppContext().getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    view = inflater.inflate(R.layout.monster_extension_rate, null);
    starsLayout = (LinearLayout) view.findViewById(R.id.layoutStars);
    stars = new ImageButton[5];
    stars[0] = (ImageButton) view.findViewById(R.id.ratingStar1);
    stars[1] = (ImageButton) view.findViewById(R.id.ratingStar2);
    stars[2] = (ImageButton) view.findViewById(R.id.ratingStar3);
    stars[3] = (ImageButton) view.findViewById(R.id.ratingStar4);
    stars[4] = (ImageButton) view.findViewById(R.id.ratingStar5);
    for (int i = 0; i < stars.length; i++) {
      stars[i].setImageResource(R.drawable.star_empty);
      // Copied on each iteration so each listener keeps its own rating value.
      final int starRating = i + 1;
      stars[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Tapping the star that is already selected does nothing.
          if (rating != starRating) {
            rating = starRating;
            // The context is refreshed before the star images change.
            if (MonsterRateView.this.context instanceof Refreshable) {
              ((Refreshable) MonsterRateView.this.context).refresh();
            }
            // Fills the stars whose index is below the new rating: rating 3 fills indices 0, 1 and
            // 2 and empties 3 and 4.
            for (int i = 0; i < stars.length; i++) {
              switch (starRating) {
                case 1:
                  stars[i].setImageResource(i == 0 ? R.drawable.star_fill : R.drawable.star_empty);
                  break;
                case 2:
                  stars[i].setImageResource(i < 2 ? R.drawable.star_fill : R.drawable.star_empty);
                  break;
                case 3:
                  stars[i].setImageResource(i < 3 ? R.drawable.star_fill : R.drawable.star_empty);
                  break;
                case 4:
                  stars[i].setImageResource(i < 4 ? R.drawable.star_fill : R.drawable.star_empty);
                  break;
                case 5:
                  stars[i].setImageResource(R.drawable.star_fill);
                  break;

              }
            }

          }
        }
      });
    }
    googlePlayLink = (TextView) view.findViewById(R.id.tvGotoGooglePlay);
    // Holds the dialog instance that is current at construction; every listener here dismisses
    // through it.
    dialog = MonsterDialog.getInstance();

  }

  /**
   * When the animation it listens to ends, fades the store link to full opacity over 200 ms.
   */
  public static final class StoreLinkFadeInListener extends AnimatorListenerAdapter  {
    final MonsterRateView rateView;

    public StoreLinkFadeInListener(MonsterRateView view) {
      this.rateView = view;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
      super.onAnimationEnd(animator);
      this.rateView.googlePlayLink.animate().alpha(1.0F).setDuration(200L).start();
    }
  }

  public static final class StoreButtonListener implements View.OnClickListener {
    final MonsterRateView rateView;

    public StoreButtonListener(MonsterRateView view) {
      this.rateView = view;
    }

    @Override
    public final void onClick(View view) {
      // Dismisses first, then logs the tap with the current rating, whatever happens next.
      this.rateView.dialog.dismiss();
      AnalyticsTracker.INSTANCE.sendEvent(
          "MonsterRateView",
          "Monster dialog rate 5 stars",
          "Go to google play",
          this.rateView.rating);
      Context context = this.rateView.context;
      // Targets the market listing for this app's package name.
      Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
      Intent intent =  new Intent(Intent.ACTION_VIEW, marketUri);
      try {
        // The second event is sent and the rated flag stored only if an activity accepted the
        // intent; otherwise a toast is shown.
        context.startActivity(intent);
        AnalyticsTracker.INSTANCE.sendEvent(
            "MonsterRateView",
            "Monster dialog, rate",
            "User has rated",
            this.rateView.rating);
        AppPreferences.getInstance().setDialogRated();
      }
      catch (ActivityNotFoundException exception) {
        Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
      }
    }
  }

  public static final class NotNowListener implements View.OnClickListener {
    final MonsterRateView rateView;

    public NotNowListener(MonsterRateView view) {
      this.rateView = view;
    }

    @Override
    public final void onClick(View view) {
      // Logs the decline with the current rating, then dismisses.
      AnalyticsTracker.INSTANCE.sendEvent(
          "MonsterRateView",
          "Monster dialog rate 5 stars",
          "Not now",
          this.rateView.rating);
      this.rateView.dialog.dismiss();
    }
  }

}

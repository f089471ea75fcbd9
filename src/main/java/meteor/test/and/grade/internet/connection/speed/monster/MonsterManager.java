package meteor.test.and.grade.internet.connection.speed.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animations.ViewSlider;
import meteor.test.and.grade.internet.connection.speed.callbacks.DialogCallback;
import meteor.test.and.grade.internet.connection.speed.callbacks.MonsterTapListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.Hideable;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

/**
 * The monster assistant shown in the corner of a screen. It lives in its own container laid over
 * the screen's root view, where MonsterDialog also draws. Tapping the monster asks the listener
 * for the screen's dialog; its X turns it off.
 */
public final class MonsterManager {

  private static MonsterManager instance;
  /**
   * Mirrors the monster preference. Every view of the monster and its dialog does nothing while
   * false.
   */
  public boolean enabled;
  public RelativeLayout container;
  public ImageView monsterView;
  public View panelView;
  public View sidePanelView;
  /**
   * True while the monster stands in a dialog. A tap on it does nothing then.
   */
  public boolean inDialog;
  public ViewSlider slider;
  /**
   * The panels slide down to this y, the container's bottom, while a dialog is shown.
   */
  public float panelY;
  public MonsterAnimator monsterAnimator = new MonsterAnimator();
  public MonsterTapListener listener;
  /**
   * True while the monster is out in its corner.
   */
  private boolean showing;
  /**
   * Whether hideTips found the monster out, so resumeTips brings it back.
   */
  private boolean hiddenWhileShowing;
  private int monsterSize;
  private final ArrayList<DialogCallback> pendingDialogs = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());

  private MonsterManager() {
    enabled = AppPreferences.getInstance().isMonsterEnabled();
    slider = new ViewSlider(Application.getAppContext());
    monsterSize = SystemUtils.dpToPixels(Application.getAppContext(), 72);
    int margin = SystemUtils.dpToPixels(Application.getAppContext(), 8);

    monsterView = new ImageView(Application.getAppContext());
    monsterView.setImageResource(R.drawable.monster);
    monsterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    RelativeLayout.LayoutParams monsterParams = new RelativeLayout.LayoutParams(monsterSize, monsterSize);
    monsterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    monsterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    monsterParams.setMargins(margin, margin, margin, margin);
    monsterView.setLayoutParams(monsterParams);
    monsterView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Asks the screen for its dialog, unless the monster already stands in one.
        if (!inDialog && listener != null) {
          listener.onMonsterTapped();
        }
      }
    });

    // The X beside the monster turns it off through the screen, which logs it.
    ImageButton closeButton = new ImageButton(Application.getAppContext());
    closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    closeButton.setBackgroundColor(Color.TRANSPARENT);
    RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    closeParams.setMargins(0, 0, monsterSize, monsterSize);
    closeButton.setLayoutParams(closeParams);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A screen that cannot turn the monster off only puts it away.
        if (listener instanceof Hideable) {
          ((Hideable) listener).hide();
        } else {
          hideTips();
        }
      }
    });
    panelView = closeButton;

    // A speech bubble left of the monster that invites a tap.
    TextView bubble = new TextView(Application.getAppContext());
    bubble.setText("?");
    bubble.setTextSize(20);
    bubble.setGravity(Gravity.CENTER);
    bubble.setTextColor(Color.DKGRAY);
    bubble.setBackgroundResource(R.drawable.speech_bubble);
    RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(monsterSize / 2, monsterSize / 2);
    bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    bubbleParams.setMargins(0, 0, monsterSize + margin, monsterSize / 2 + margin);
    bubble.setLayoutParams(bubbleParams);
    sidePanelView = bubble;
  }

  public static MonsterManager getInstance() {
    if (instance == null) {
      instance = new MonsterManager();
    }
    return instance;
  }

  /**
   * Moves the monster's container onto this screen. On a new screen the monster starts hidden;
   * back on the same one it stays as it was. Dialogs requested before the attach are shown next;
   * one still open is closed.
   */
  public final void attachTo(ViewGroup rootView) {
    if (rootView == null) {
      return;
    }
    if (MonsterDialog.getInstance().isShowing()) {
      MonsterDialog.getInstance().dismiss();
    }
    boolean sameScreen = container != null && container.getParent() == rootView;
    MonsterDialog.detachFromParent(container);
    container = new RelativeLayout(rootView.getContext());
    container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom,
          int oldLeft, int oldTop, int oldRight, int oldBottom) {
        panelY = bottom - top;
      }
    });
    for (View view : new View[] {sidePanelView, monsterView, panelView}) {
      MonsterDialog.detachFromParent(view);
      container.addView(view);
    }
    rootView.addView(container);
    // The screen sets itself as the listener after attaching.
    listener = null;
    if (!sameScreen) {
      showing = false;
      hiddenWhileShowing = false;
    }
    inDialog = false;
    placeViews(showing, false);
    handler.post(showPendingDialogs);
  }

  /**
   * Grants a dialog: the callback fills and shows MonsterDialog once the current screen is
   * attached, which is after its onResume when asked from onCreate. Nothing happens while the
   * monster is off.
   */
  public final void requestDialog(DialogCallback callback) {
    if (callback == null || !enabled || !AppPreferences.getInstance().isMonsterEnabled()) {
      return;
    }
    pendingDialogs.add(callback);
    handler.post(showPendingDialogs);
  }

  // Requests wait while no screen is attached.
  private final Runnable showPendingDialogs = new Runnable() {
    @Override
    public void run() {
      if (container == null) {
        return;
      }
      ArrayList<DialogCallback> callbacks = new ArrayList<>(pendingDialogs);
      pendingDialogs.clear();
      for (DialogCallback callback : callbacks) {
        if (enabled) {
          callback.onComplete();
        }
      }
    }
  };

  /**
   * Brings the monster out in its corner, where a tap on it opens the screen's tip.
   */
  public final void showTips() {
    if (enabled && AppPreferences.getInstance().isMonsterEnabled() && container != null) {
      showing = true;
      hiddenWhileShowing = false;
      if (!inDialog) {
        placeViews(true, true);
      }
    }
  }

  /**
   * Moves the monster out of sight. resumeTips brings it back if it was out.
   */
  public final void hideTips() {
    hiddenWhileShowing = showing || hiddenWhileShowing;
    showing = false;
    if (container != null && !inDialog) {
      placeViews(false, true);
    }
  }

  public final void resumeTips() {
    if (hiddenWhileShowing) {
      showTips();
    }
  }

  public final boolean isShowing() {
    return showing;
  }

  /**
   * Turns the monster on again and brings it out. The settings screen stores the preference first.
   */
  public final void enableMonster() {
    enabled = true;
    showTips();
  }

  /**
   * Stores the monster as off, closes its dialog and hides it.
   */
  public final void disableMonster() {
    AppPreferences.getInstance().setMonsterEnabled(false);
    MonsterDialog.getInstance().dismiss();
    hideTips();
    hiddenWhileShowing = false;
    enabled = false;
  }

  /**
   * Called by MonsterDialog.dismiss once the panels are back in the container. The monster goes
   * back to its size and to its corner, or out of sight if it was hidden.
   */
  final void onDialogDismissed() {
    inDialog = false;
    monsterAnimator.animateWidth(monsterView, monsterSize, 100, null);
    placeViews(showing, true);
  }

  // Shown views sit where their layout puts them; hidden ones are moved below the container.
  private void placeViews(boolean visible, boolean animate) {
    float offset = visible ? 0.0F : monsterSize * 2;
    for (View view : new View[] {monsterView, panelView, sidePanelView}) {
      view.animate().cancel();
      if (animate) {
        view.animate().translationX(0.0F).translationY(offset).setListener(null).setDuration(200L).start();
      } else {
        view.setTranslationX(0.0F);
        view.setTranslationY(offset);
      }
    }
  }

  /**
   * Resizes a view's width over time, keeping it square.
   */
  public static final class MonsterAnimator {

    public void animateWidth(final View view, float width, int duration,
        Animator.AnimatorListener listener) {
      int from = view.getWidth() > 0 ? view.getWidth() : view.getLayoutParams().width;
      ValueAnimator animator = ValueAnimator.ofInt(from, Math.round(width));
      animator.setDuration(duration);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          ViewGroup.LayoutParams params = view.getLayoutParams();
          params.width = (Integer) animation.getAnimatedValue();
          params.height = params.width;
          view.setLayoutParams(params);
        }
      });
      if (listener != null) {
        animator.addListener(listener);
      }
      animator.start();
    }
  }

  /**
   * Once the monster has its size in the dialog, it slides onto the dialog's monster image.
   */
  static final class MoveToDialogListener extends AnimatorListenerAdapter {
    final MonsterManager manager;
    final PointF location;

    MoveToDialogListener(MonsterManager manager, PointF location) {
      this.manager = manager;
      this.location = location;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
      super.onAnimationEnd(animator);
      // A dialog dismissed meanwhile has sent the monster back already.
      if (manager.inDialog) {
        manager.slider.slideTo(manager.monsterView, location.x, location.y, 0, 100);
      }
    }
  }
}

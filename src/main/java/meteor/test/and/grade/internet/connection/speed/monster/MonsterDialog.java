/*
 * Shows a single shared dialog panel for the monster over the host container, either centred on
 * screen or pointing at an anchor view. showMessage, showExtension and showForAnchor set the
 * title, message or extra views, and then all call layoutDialog. layoutDialog re-stacks the
 * overlay, the dialog and the monster view in the container. Once layout has run, it positions the
 * panel, shades the screen, slides the manager's panels and animates the monster view towards the
 * dialog's monster image. dismiss undoes this, puts the panel views back and notifies the host.
 * The dialog and MonsterManager share the host's container, monster view and panel views, and the
 * host's enabled flag gates most public actions.
 */
package meteor.test.and.grade.internet.connection.speed.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animations.ViewSlider;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.LayoutUtils;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public final class MonsterDialog {

  /**
   * Tint for the full-screen overlay: used flat when there is no anchor, and as the outer colour
   * of the radial gradient around an anchor.
   */
  static final int overlayColor = Color.parseColor("#BF56688A");

  /**
   * Created on the first getInstance call and reused afterwards. One made before the monster had
   * a screen has no views, so it is made again once there is one.
   */
  private static MonsterDialog instance;
  /**
   * An empty title, or an empty message with no extension views, makes layoutDialog show nothing;
   * dismiss resets both to empty.
   */
  public String title = "";
  public String message = "";
  public RelativeLayout root;
  public Button primaryButton;
  public LinearLayout extensionLayout;
  /**
   * Set only by showForAnchor, from a view whose tag is a DialogText; while non-null, layoutDialog
   * places the dialog above it; dismiss clears it.
   */
  public View anchorView;
  public View bottomTriangle;
  public TextView titleView;
  /**
   * Shared manager whose enabled flag, container, monster view and panel views this dialog reads
   * and rearranges.
   */
  public MonsterManager host = MonsterManager.getInstance();
  private ImageView monsterImage;
  private TextView messageView;
  private RelativeLayout overlay;
  private Button secondaryButton;
  /**
   * Transparent view laid over the anchor while anchored, so a tap on the anchor lands on it above
   * the overlay; it is created anew on each anchored layout.
   */
  private View anchorHighlight;
  private ViewSlider slider;
  /**
   * 4 means hidden and 0 means showing; isShowing and dismiss compare against these values.
   */
  private int panelState = 4;
  /**
   * Views that showExtension added to extensionLayout, tracked so that clearExtensions removes
   * exactly those.
   */
  public ArrayList<View> extensionViews = new ArrayList<>();

  private MonsterDialog() {
    // Views are built only when the host is enabled and has a container; otherwise every view
    // field stays null.
    if (this.host.enabled && this.host.container != null) {
      this.root = (RelativeLayout) LayoutInflater.from(Application.getAppContext())
          .inflate(R.layout.monster_dialog_simple, null);
      this.monsterImage = (ImageView) this.root.findViewById(R.id.ivMonster);
      this.titleView = (TextView) this.root.findViewById(R.id.tvTitle);
      this.messageView = (TextView) this.root.findViewById(R.id.tvMessage);
      this.bottomTriangle = this.root.findViewById(R.id.bottomTriangle);
      // The triangle and both buttons stay hidden until an anchor or a button
      // title is set.
      this.bottomTriangle.setVisibility(View.GONE);
      this.primaryButton = (Button) this.root.findViewById(R.id.btPrimary);
      this.secondaryButton = (Button) this.root.findViewById(R.id.btSecondary);
      this.primaryButton.setVisibility(View.GONE);
      this.secondaryButton.setVisibility(View.GONE);
      int padding = SystemUtils.dpToPixels(Application.getAppContext(), 8);
      LayoutUtils.setPaddingCompat(this.root, padding, 0, padding, 0);
      this.overlay = new RelativeLayout(Application.getAppContext());
      this.overlay.setLayoutParams(
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.MATCH_PARENT));
      this.overlay.setClickable(true);
      this.overlay.setBackgroundColor(ContextCompat.getColor(Application.getAppContext(), R.color.monster_obfuscate_view_color));
      this.overlay.setClickable(true);
      // A clickable overlay with an empty listener consumes taps, so they do not reach views
      // beneath the dialog.
      this.overlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
      });
      // Slides the bottom triangle under the anchor.
      this.slider = new ViewSlider(Application.getAppContext());
    }
  }

  public static MonsterDialog getInstance() {
    if (instance == null || instance.root == null) {
      instance = new MonsterDialog();
    }
    return instance;
  }

  /**
   * Returns 0 when there is no image; an image that has not been laid out yet also reports width
   * 0.
   */
  private float getMonsterImageWidth() {
    return monsterImage == null ? 0.0F : monsterImage.getWidth();
  }

  // Position of the monster image inside the container, or null when not laid out
  private PointF getMonsterImageLocation() {
    return monsterImage != null && root != null
        ? new PointF(monsterImage.getX() + root.getX() + root.getPaddingLeft(),
            monsterImage.getY() + root.getY()) : null;
  }

  /**
   * Drops any extension views, so an empty message here shows nothing at all.
   */
  public final void showMessage(String title, String message) {
    if (this.host.enabled && AppPreferences.getInstance().isMonsterEnabled()) {
      clearExtensions();
      this.title = title;
      this.message = message;
      layoutDialog();
    }
  }

  /**
   * Wraps the single view in an array and, if it is non-null, adds it after clearing earlier
   * extensions; a null view with an empty message shows nothing.
   */
  public final void showExtension(String title, String message, View view) {
    View[] views = {view};
    if (this.host.enabled && AppPreferences.getInstance().isMonsterEnabled()) {
      this.title = title;
      this.message = message;
      clearExtensions();
      // Looked up from root on each call, so root must exist; clearExtensions only does anything
      // once this field has been set by an earlier call.
      this.extensionLayout = ((LinearLayout) this.root.findViewById(R.id.layoutExtension));
      int i = 0;
      while (i <= 0) {
        if (views[0] != null) {
          this.extensionViews.add(views[0]);
          this.extensionLayout.addView(views[0]);
        }
        i += 1;
      }
      layoutDialog();
    }
  }

  /**
   * Does nothing until showExtension has set extensionLayout, or when the list is empty; otherwise
   * it removes only the tracked views and empties the list.
   */
  public final void clearExtensions() {
    if ((this.extensionViews != null) &&  (this.extensionLayout != null) &&  (!this.extensionViews
        .isEmpty())) {
      for (View extensionView :this.extensionViews) {
        this.extensionLayout.removeView(extensionView);
      }
      this.extensionViews.clear();
    }
  }

  /**
   * Only anchors tagged with a DialogText are shown; a null anchor, any other tag or none, a
   * disabled monster or an unbuilt dialog leaves everything unchanged.
   */
  public final void showForAnchor(View anchor) {
    if (this.host.enabled) {
      if (anchor != null) {
        if (AppPreferences.getInstance().isMonsterEnabled()) {
          if (this.bottomTriangle != null) {
            clearExtensions();
            Object tag = anchor.getTag();
            if ((tag != null) &&  ((tag instanceof DialogText))) {
              this.bottomTriangle.setVisibility(View.VISIBLE);
              this.anchorView = anchor;
              this.title = ((DialogText) tag).title;
              this.message = ((DialogText) tag).message;
              layoutDialog();
            }
          }
        }
      }
    }
  }

  /**
   * Shows nothing unless the title is non-empty and there is a non-empty message or at least one
   * extension view; the message view is hidden when only extensions are present.
   */
  public final void layoutDialog() {
    if (host.enabled && (AppPreferences.getInstance().isMonsterEnabled())) {
      if (host.container != null && host.container.getContext() != null && title != null) {
        if (!title.isEmpty()) {
          if (message != null) {
            if (!message.isEmpty() || !extensionViews.isEmpty()) {
              messageView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
              // Marked as showing before the views move, so a dismiss from this point on takes
              // effect.
              panelState = 0;
              // Each view leaves any parent first, because adding a view that already has a parent
              // throws IllegalStateException; this also takes the panel views and an old anchor
              // highlight off the container.
              detachViews();
              titleView.setText(title);
              messageView.setText(message);
              // Added in this order so the monster draws above the dialog, and the dialog above
              // the overlay.
              host.container.addView(overlay);
              host.container.addView(root);
              host.container.addView(host.monsterView);
              // Positions need measured sizes, so they are computed after the next layout pass;
              // the listener removes itself first so that it runs only once.
              host.container.getViewTreeObserver()
                  .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                      host.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                      int width = host.container.getMeasuredWidth();
                      int height = host.container.getMeasuredHeight();

                      if (anchorView != null) {
                        // The overlay becomes a radial gradient: clear at the anchor's centre and
                        // reaching overlayColor at a radius of twice the anchor width, with CLAMP
                        // filling everything farther out. For example, an anchor at x 100 with
                        // width 60 gives centre x 130 and radius 120.
                        PaintDrawable paintDrawable = new PaintDrawable();
                        paintDrawable.setShape(new RectShape());
                        paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                          @Override
                          public final Shader resize(int width, int height) {
                            int[] anchorLocation = SystemUtils.getScreenLocation(anchorView);
                            RadialGradient gradient = new RadialGradient(
                                anchorLocation[0] + anchorView.getWidth() / 2, anchorLocation[1] +
                                anchorView.getHeight() / 2, anchorView.getWidth() * 2,
                                0, MonsterDialog.overlayColor, Shader.TileMode.CLAMP);
                            return gradient;
                          }
                        });
                        overlay.setBackground(paintDrawable);
                        // Covers the anchor's screen rectangle; a tap on it clicks the anchor and
                        // then dismisses the dialog.
                        anchorHighlight = new View(Application.getAppContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            anchorView.getWidth(),
                            anchorView.getHeight());
                        anchorHighlight.setLayoutParams(params);
                        anchorHighlight.setBackgroundColor(Color.TRANSPARENT);
                        int[] anchorLocation = SystemUtils.getScreenLocation(anchorView);
                        anchorHighlight.setX(anchorLocation[0]);
                        anchorHighlight.setY(anchorLocation[1]);
                        anchorHighlight.setOnClickListener(new View.OnClickListener() {

                          @Override
                          public void onClick(View view) {
                            if (anchorView != null) {
                              anchorView.performClick();
                            }
                            dismiss();
                          }
                        });
                        host.container.addView(anchorHighlight);
                        // Puts the dialog's bottom a quarter of the triangle's height above the
                        // anchor's top, clamped to 0. For example, anchor y 500, dialog height 300
                        // and triangle height 40 give 190, while anchor y 200 gives -110 and
                        // becomes 0.
                        float y =
                            anchorLocation[1] - root.getHeight() - bottomTriangle.getHeight() / 4;
                        if (y < 0) {
                          y = 0;
                        }
                        root.setY(y);
                        // The triangle starts with its right edge 10 dp inside the dialog's right
                        // padding, then slides horizontally until its centre lines up with the
                        // anchor's centre.
                        bottomTriangle.setX(
                            root.getWidth() + root.getX() -
                                root.getPaddingRight() - bottomTriangle.getWidth() -
                                SystemUtils.dpToPixels(host.container.getContext(), 10));
                        slider.slideTo(bottomTriangle, anchorLocation[0] + anchorView.getWidth() / 2 -
                            bottomTriangle.getWidth() / 2,
                            bottomTriangle.getY(), 0, 200);
                      } else {
                        // Without an anchor the dialog is centred vertically using integer halves:
                        // container 1000 and dialog 301 give 500 - 150 = 350; the overlay gets a
                        // flat tint.
                        root.setY(height / 2 - root.getHeight() / 2);
                        overlay.setBackgroundColor(overlayColor);
                      }
                      MonsterManager manager = host;
                      float monsterWidth = getMonsterImageWidth();
                      PointF monsterLocation = getMonsterImageLocation();
                      // Null only when the image or root is missing; then the monster is not moved
                      // and inDialog is left unchanged.
                      if (monsterLocation != null) {
                        // Slides both panels to panelY (the side panel also to x 0), and resizes
                        // the monster view to the image width, passing the image location to
                        // MoveToDialogListener.
                        manager.inDialog = true;
                        manager.slider.slideTo(manager.panelView, manager.panelView.getX(),
                            manager.panelY, 0, 100);
                        manager.slider.slideTo(manager.sidePanelView, 0.0F, manager.panelY, 0, 100);
                        manager.monsterAnimator.animateWidth(manager.monsterView, monsterWidth, 100,
                            new MonsterManager.MoveToDialogListener(manager, monsterLocation));
                      }
                    }
                  });
            }
          }
        }
      }
    }
  }

  /**
   * Removes the view from whatever parent holds it; a null view, or one with no parent, is left
   * alone.
   */
  static void detachFromParent(View view) {
    if (view != null) {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null) {
        parent.removeView(view);
      }
    }
  }

  /**
   * Removes every view that this dialog or the host places in the container, so the following
   * addView calls start from detached views.
   */
  private void detachViews() {
    detachFromParent(this.overlay);
    detachFromParent(this.root);
    detachFromParent(this.host.monsterView);
    detachFromParent(this.host.panelView);
    detachFromParent(this.host.sidePanelView);
    detachFromParent(this.anchorHighlight);
  }

  /**
   * Acts only while showing, so repeated calls do nothing; it empties the texts, hides and unwires
   * both buttons, removes all placed views and drops the anchor.
   */
  public final void dismiss() {
    if (this.host.enabled) {
      if (this.panelState != 4) {
        this.panelState = 4;
        this.title = "";
        this.message = "";
        hideButton(this.primaryButton);
        hideButton(this.secondaryButton);
        detachViews();
        if (this.anchorView != null) {
          this.anchorView = null;
          this.bottomTriangle.setVisibility(View.GONE);
        }
        // The side panel, monster and panel return to the container in this order, and then the
        // host is told the dialog is gone.
        host.container.addView(host.sidePanelView);
        host.container.addView(host.monsterView);
        host.container.addView(host.panelView);
        host.onDialogDismissed();
        return;
      }
    }
  }

  /**
   * Restores the default primary style before wiring the button; the empty secondary title leaves
   * the secondary button as it was, since configureButton ignores empty titles.
   */
  public final void setPrimaryButton(String title, View.OnClickListener onClickListener) {
    if (this.host.enabled) {
      resetPrimaryStyle();
      configureButton(this.primaryButton, title, onClickListener);
      configureButton(this.secondaryButton, "", null);
    }
  }

  /**
   * Undoes any change to the primary button's background or enabled state.
   */
  public final void resetPrimaryStyle() {
    if (this.primaryButton != null) {
      this.primaryButton.setBackgroundResource(R.drawable.button_light_blue_border_transparent_selector);
      this.primaryButton.setEnabled(true);
    }
  }

  public final void setSecondaryButton(String title, View.OnClickListener onClickListener) {
    if (this.host.enabled) {
      configureButton(this.secondaryButton, title, onClickListener);
    }
  }

  /**
   * Does nothing for a null or empty title or a null button; a null listener is replaced by one
   * that dismisses the dialog.
   */
  private void configureButton(
      Button button,
      String title,
      View.OnClickListener onClickListener) {
    if ((title != null) && (!title.isEmpty()) && (button != null)) {
      button.setVisibility(View.VISIBLE);
      button.setText(title);
      button.setOnClickListener(onClickListener);
      if (onClickListener == null) {
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismiss();
          }
        });
      }
    }
  }

  /**
   * Clearing the listener keeps no callback on a hidden button; the button must not be null.
   */
  private static void hideButton(Button button) {
    button.setVisibility(View.GONE);
    button.setOnClickListener(null);
  }

  /**
   * True from layoutDialog until dismiss.
   */
  public final boolean isShowing() {
    return this.panelState == 0;
  }

  /**
   * When the title's animation ends, swaps in the current title and fades the title to full
   * opacity over 200 ms.
   */
  public static final class TitleFadeInListener extends AnimatorListenerAdapter {
    final MonsterDialog dialog;

    public TitleFadeInListener(MonsterDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
      super.onAnimationEnd(animator);
      this.dialog.titleView.setText(this.dialog.title);
      // The listener is cleared first, or the fade-in would end in this method again.
      this.dialog.titleView.animate().setListener(null).alpha(1.0F).setDuration(200L).start();
    }
  }
}

/*
 * Builds a screen that orders and saves the user's choice of apps. onCreate shows the ranked
 * statuses as rows at once, then posts a second pass that appends the remaining statuses from
 * allApps. listedApps holds the statuses in the same order as the rows in appsLayout. Each tap
 * reorders both together, saves the chosen prefix through AppChoiceCache and slides the single
 * shared overlay row to the new place. The activity's result tells the caller whether the choice
 * changed (1) or a test should start (2).
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callbacks.DialogActionListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.DialogCallback;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

/**
 * Lists every configured app, the chosen ones first in their chosen order. Tapping a row chooses
 * it or not, moves it to the end of the chosen ones or the start of the others, and saves the
 * choice.
 */
public class AppChooserActivity extends BaseActivity {

    /**
     * The ranked statuses followed by every built status whose slotIndex is -1; the posted pass
     * lists whatever in it is not yet listed.
     */
    List<AppStatus> allApps;
    /**
     * Index i here is the status of the row at index i in appsLayout; the toggle keeps the two
     * aligned.
     */
    final List<AppStatus> listedApps = new ArrayList<>();
    MonsterDialog monsterDialog;
    /**
     * One Row shared by all rows; every move rebinds it with show and repositions it.
     */
    Row overlay;
    private LinearLayout appsLayout;
    private ViewGroup rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chooser);
        final AppChooserActivity activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAppChooserActivity);
        toolbar.setTitle(R.string.choose_apps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rootLayout = (ViewGroup) findViewById(R.id.activity_app_chooser);
        appsLayout = (LinearLayout) findViewById(R.id.llApps);
        // The overlay is a row drawn above the list; it carries a moved row to its new place.
        overlay = new Row(this, (ViewGroup) findViewById(R.id.flAppList));
        overlay.view.setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.flAppList)).addView(overlay.view);

        // The chosen apps first, in their chosen order, then the others, launcher apps first.
        List<AppStatus> chosenApps = new ArrayList<>(AppPerformanceConfig.getRankedStatuses(this));
        allApps = new ArrayList<>(chosenApps);
        for (AppStatus status : AppPerformanceConfig.buildStatuses(this)) {
            // Statuses with any other slotIndex are left out of allApps, so they get no row unless
            // they came from the ranked list.
            if (status.slotIndex == -1) {
                allApps.add(status);
            }
        }
        for (AppStatus status : chosenApps) {
            addAppToList(this, status);
        }

        findViewById(R.id.btRequestMoreApps).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Request more apps", "", -1L);
                Intent i = new Intent(activity, MessageMonsterActivity.class);
                i.putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS");
                activity.startActivity(i);
            }
        });

        findViewById(R.id.btTestAppPerformance).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Test app performance", "", -1L);
                AppChooserActivity.startAppTest(activity);
            }
        });

        // The apps that are not chosen are listed once the chosen ones are on screen.
        appsLayout.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // contains skips the chosen apps because allApps holds the very objects added from
                // chosenApps and then passed to addAppToList.
                List<AppStatus> appsClone = new ArrayList<>(activity.allApps);
                Iterator<AppStatus> iterator = appsClone.iterator();
                do
                {
                    if (!iterator.hasNext())
                    {
                        break;
                    }
                    AppStatus app = iterator.next();
                    if (!activity.listedApps.contains(app))
                    {
                        AppChooserActivity.addAppToList(activity, app);
                    }
                } while (true);
            }
        });

        // The dialog comes back on each creation until its button sets this flag.
        if (!AppPreferences.getFlag("pref_monster_dialog_app_chooser")) {
            MonsterManager.getInstance().requestDialog(new DialogCallback()
            {
                @Override
                public final void onComplete()
                {
                    activity.monsterDialog = MonsterDialog.getInstance();
                    MonsterDialog dialog = activity.monsterDialog;
                    String label = activity.getString(R.string.got_it);

                    dialog.setPrimaryButton(label, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AppPreferences.getInstance();
                            AppPreferences.setFlag("pref_monster_dialog_app_chooser");
                            activity.monsterDialog.dismiss();
                        }
                    });

                    activity.monsterDialog.showMessage(
                            activity.getString(R.string.monster_dialog_appchooser_title),
                            activity.getString(R.string.monster_dialog_appchooser_message));
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootLayout != null) {
            MonsterManager.getInstance().attachTo(rootLayout);
        }
    }

    /**
     * View and status are appended together so that the index invariant of listedApps holds.
     */
    static void addAppToList(AppChooserActivity activity, AppStatus status) {
        Row row = new Row(activity, activity.appsLayout);
        row.show(status);
        row.view.setOnClickListener(row.toggle);
        activity.appsLayout.addView(row.view);
        activity.listedApps.add(status);
    }

    /**
     * Result code 2 makes the speed test screen start a test. The choice is already saved.
     */
    static void startAppTest(AppChooserActivity activity) {
        // This replaces the RESULT_FIRST_USER a toggle may have set, so the caller sees 2 after
        // any change.
        activity.setResult(2);
        activity.finish();
    }

    /**
     * Binds one AppStatus to an inflated row view; also used as the moving overlay.
     */
    static final class Row {
        final AppChooserActivity activity;
        final View view;
        final View content;
        private final ImageView logoView;
        private final TextView nameView;
        private final CheckBox chosenBox;
        private AppStatus status;

        Row(AppChooserActivity activity, ViewGroup parent) {
            this.activity = activity;
            // attachToRoot is false, so the caller decides where the view is added.
            view = LayoutInflater.from(activity).inflate(R.layout.app_chooser_row, parent, false);
            content = view.findViewById(R.id.layoutRowContent);
            logoView = (ImageView) view.findViewById(R.id.ivAppLogo);
            nameView = (TextView) view.findViewById(R.id.tvName);
            chosenBox = (CheckBox) view.findViewById(R.id.cbChosen);
            // The box only shows the choice; a tap on it reaches the row.
            chosenBox.setClickable(false);
        }

        void show(AppStatus status) {
            this.status = status;
            logoView.setImageResource(status.config.getIconResId(activity));
            nameView.setText(status.config.name);
            chosenBox.setChecked(status.chosen);
        }

        final View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Row row = Row.this;
                List<AppStatus> apps = row.activity.listedApps;
                AppStatus status = row.status;
                // Read before the view moves, so the overlay starts from the row's old position.
                float fromY = row.view.getY();

                // Example: listed [A✓,B✓,C,D], tap C: C becomes chosen, removal gives [A,B,D], the
                // loop stops at index 2, insertion gives [A,B,C,D] and chosenCount is 3. Tap A
                // instead: [B,C,D], index 1, [B,A,C,D], chosenCount 1.
                status.chosen = !status.chosen;
                apps.remove(status);
                int index = 0;
                // Because chosen statuses always form a prefix, this finds the boundary between
                // chosen and others.
                while (index < apps.size() && apps.get(index).chosen) {
                    index++;
                }
                // A chosen app goes to the end of the chosen ones, another to the start of the others.
                apps.add(index, status);
                // A chosen status was inserted inside the prefix at index, so the prefix grows by
                // one; an unchosen one sits just after it.
                int chosenCount = status.chosen ? index + 1 : index;
                // Only the chosen prefix is saved, in list order, which is the order the next
                // onCreate shows them in.
                AppChoiceCache.saveChoices(apps.subList(0, chosenCount).toArray(new AppStatus[chosenCount]));
                // Result code 1 tells the speed test screen that the choice changed.
                row.activity.setResult(RESULT_FIRST_USER);
                row.chosenBox.setChecked(status.chosen);

                // The row is moved to the same index as its status so view order and list order
                // stay equal.
                ViewGroup list = (ViewGroup) row.view.getParent();
                list.removeView(row.view);
                list.addView(row.view, index);

                // The row takes its place at once, hidden, while the overlay slides there from the
                // old place; all rows are equally high.
                row.content.setVisibility(View.INVISIBLE);
                // The overlay shows the same logo, name and box state as the moved row.
                row.activity.overlay.show(status);
                row.activity.overlay.view.setY(fromY);
                row.activity.overlay.view.setVisibility(View.VISIBLE);
                final DialogActionListener arrived = new DialogActionListener()
                {
                    @Override
                    public final void onAction()
                    {
                        // The row content shows and the overlay leaves the layout.
                        row.content.setVisibility(View.VISIBLE);
                        row.activity.overlay.view.setVisibility(View.GONE);
                    }
                };
                // With equal heights the new row's top is padding plus index times height, e.g.
                // padding 8, height 100, index 2 gives 208.
                row.activity.overlay.view.animate()
                        .y(list.getPaddingTop() + index * row.view.getHeight())
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                arrived.onAction();
                            }
                        });
            }
        };
    }
}


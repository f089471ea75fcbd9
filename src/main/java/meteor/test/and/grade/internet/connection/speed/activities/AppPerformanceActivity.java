/*
 * Shows how the most recent stored speed test rates against each ranked app's requirements, with
 * one app per page in a swipeable pager. onCreate loads the latest TestResult and the ranked
 * AppStatus list and fills the pager through the inner adapter. Each page change then rescales and
 * recolours the download, upload and ping gauges through showPerformanceAt, which needs
 * performances to be loaded first. A shared monster helper offers tip dialogs; a delayed check in
 * onCreate sets showGradeExperience, which decides whether a tap opens the general info dialog or
 * the grade-experience offer. Fragments reported through onFragment are collected so the offer's
 * buttons can show or hide their grade layouts.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callbacks.DialogCallback;
import meteor.test.and.grade.internet.connection.speed.callbacks.MonsterTapListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.experience.AppPerformanceFragment;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.monster.GradeExperienceDialog;
import meteor.test.and.grade.internet.connection.speed.monster.DialogText;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRequirement;
import meteor.test.and.grade.internet.connection.speed.results.requirements.RequirementSet;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.LayoutUtils;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

/**
 * Receives fragment callbacks to track the pager's pages, and monster taps to open the dialogs
 * that onCreate chose.
 */
public class AppPerformanceActivity extends BaseActivity implements FragmentListener, MonsterTapListener {

    /**
     * Null when the database holds no result; showPerformanceAt then passes null ratings to the
     * gauges and empty values.
     */
    private TestResult speedTestResult;
    private Circle downloadCircle;
    private Circle uploadCircle;
    private Circle pingCircle;
    private CircularTextView downloadTextView;
    private CircularTextView uploadTextView;
    private CircularTextView pingTextView;
    /**
     * Null until onCreate loads the ranked list, which is why the page listener and getCount both
     * guard against null.
     */
    private List<AppStatus> performances;
    private PagerAdapter pagerAdapter;
    ViewPager pager;
    private Toolbar toolbar;
    private MonsterManager monsterManager;
    MonsterDialog gradeDialog;
    MonsterDialog gradeExperienceDialog;
    private ViewGroup rootLayout;
    /**
     * Filled only through onFragment, without duplicates; the grade-experience buttons walk this
     * list to toggle each page's grade layout.
     */
    List<AppPerformanceFragment> performanceFragments = new ArrayList<>();
    /**
     * Set by the delayed check in onCreate and cleared once the offer is answered; onMonsterTapped
     * reads it to pick a dialog.
     */
    boolean showGradeExperience = false;
    private Handler handler = new Handler();
    /**
     * -1 means no gauge colour has been applied yet. Only the first showPerformanceAt call stores
     * a value here and sets the colour directly; later calls see a value other than -1 and animate
     * instead.
     */
    private int downloadColor = -1;
    private int uploadColor = -1;
    private int pingColor = -1;
    /**
     * Name of the app config on the current page. It stays empty until onPageSelected runs, and in
     * that case no fragment matches it in the join flow.
     */
    String selectedPerformanceKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that every view inflated afterwards uses
        // it.
        SystemUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView. The enter transition is
        // held back until the pager has laid out, which the global-layout listener below handles.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
            ActivityCompat.postponeEnterTransition(this);
        }
        setContentView(R.layout.activity_app_performance);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();
        getSupportActionBar().setTitle(R.string.app_performance_title);

        downloadTextView = (CircularTextView) findViewById(R.id.ctvDownload);
        downloadCircle = (Circle) findViewById(R.id.cDownload);
        uploadTextView = (CircularTextView) findViewById(R.id.ctvUpload);
        uploadCircle = (Circle) findViewById(R.id.cUpload);
        pingTextView = (CircularTextView) findViewById(R.id.ctvPing);
        pingCircle = (Circle) findViewById(R.id.cPing);
        // Labels come from the application context's resources, so they follow its locale rather
        // than this activity's.
        downloadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.download));
        uploadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.upload));
        pingCircle.setLabel(Application.getAppContext().getResources().getString(R.string.ping));

        // Can return null when no test has been stored; every later use checks for that.
        speedTestResult = SpeedDatabase.getInstance().getLatest();

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PerformancePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The listener is registered before performances is assigned, so onPageSelected must
        // tolerate a null or empty list.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    if (performances != null && !performances.isEmpty()) {
                        // Remembered so that the follow-up grade-experience dialog can anchor on
                        // this page's grade button.
                        selectedPerformanceKey = performances.get(position).config.name;
                        new StringBuilder("onPageSelected() called with: position = [").append(position)
                                .append("]")
                                .append(performances.get(position).config.name);
                        AnalyticsTracker.INSTANCE.sendEvent(
                                AppPerformanceActivity.class.getSimpleName(),
                                "Scrolled to view performance",
                                performances.get(position).config.name, position);
                        // Rescales and recolours the gauges for the app whose page is now shown.
                        showPerformanceAt(position);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A position outside the list is logged rather than allowed to crash the
                    // screen.
                    ErrorLogger.logException(e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Horizontal padding together with a matching negative margin lets the neighbouring cards
        // peek in at the sides. For example, a 40 px dimension gives 40 px padding on each side
        // and a -80 px page margin.
        pager.setClipToPadding(false);
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.app_performance_card_preview_width);
        LayoutUtils.setPaddingCompat(pager, paddingHorizontal, 0, paddingHorizontal, 0);
        pager.setPageMargin(-2 * paddingHorizontal);

        // The adapter was attached while the list was still null, when its count was 0, so
        // notifyDataSetChanged is needed to make it show the loaded pages. An offscreen limit
        // equal to the list size keeps every page, and its registered fragment, alive.
        performances = AppPerformanceConfig.getRankedStatuses(this);
        pager.setOffscreenPageLimit(performances.size());
        pagerAdapter.notifyDataSetChanged();
        // The start page comes from the intent. showPerformanceAt is called directly so the gauges
        // are filled even if no page-change event arrives for this first item.
        int startItemIndex = getStartItemIndex();
        pager.setCurrentItem(startItemIndex);
        showPerformanceAt(startItemIndex);

        // onResume attaches the monster manager to this layout; it returns null if the layout
        // lacks this id.
        rootLayout = (ViewGroup) findViewById(R.id.activity_app_performance);
        // The decision runs once the monster manager grants the dialog request. The runnable
        // posted here is cancelled in onStop.
        MonsterManager.getInstance().requestDialog(new DialogCallback() {
            @Override
            public void onComplete() {
                // On the first visit the general monster appears after 2 seconds. Later, the
                // grade-experience monster appears only if it was never dismissed for good, no
                // grade dialog is showing, and at least two results are stored.
                // showGradeExperience decides which dialog onMonsterTapped opens.
                if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_app_performance")) {
                    handler.postDelayed(showMonsterRunnable, 2000);
                } else if (gradeDialog == null || !gradeDialog.isShowing()) {
                    boolean showMeteorExperience = !AppPreferences.getInstance()
                            .getFlag("pref_monster_dialog_grade_experience");
                    if (showMeteorExperience && SpeedDatabase.getInstance().getCount() >= 2) {
                        showGradeExperience = true;
                        handler.postDelayed(showMonsterRunnable, 2000);
                    } else {
                        showGradeExperience = false;
                    }
                } else {
                    showGradeExperience = false;
                }
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The listener removes itself on the first layout pass, so the postponed enter
            // transition starts only once, after the pager has a size.
            pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        startPostponedEnterTransition();
                    }
                }
            });
        }
    }

    /**
     * Scales the gauges to the selected app's requirements and rates the stored result against
     * them. The download and upload maximums are the AWESOME thresholds divided by 1000, so a
     * minDownload of 5000 gives a maximum of 5.0. The ping range is the POOR maximum latency minus
     * the AWESOME maximum latency: 300 and 50 give 250.
     */
    private void showPerformanceAt(int pos) {
        RequirementSet requirementSet = performances.get(pos).config.overallRequirements;
        float maxDownload = requirementSet.getRequirement(PerformanceRating.AWESOME).minDownload / 1000f;
        float maxUpload = requirementSet.getRequirement(PerformanceRating.AWESOME).minUpload / 1000f;
        float maxPing = requirementSet.getRequirement(PerformanceRating.POOR).maxLatency;
        float awesomePing = requirementSet.getRequirement(PerformanceRating.AWESOME).maxLatency;
        pingCircle.setMaxValue(maxPing - awesomePing);
        pingCircle.setMaxAwesomePingValue((int) awesomePing);

        // The gauges are reset before the new values are applied, so each page change redraws from
        // a fixed start.
        downloadCircle.setValue(0f);
        uploadCircle.setValue(0f);
        pingCircle.setValue(10000f);

        // A missing result gives a null rating, and rateColor and setPerformance receive that
        // null.
        PerformanceRating downloadResult = speedTestResult == null ? null : performances.get(pos).config.overallRequirements
                .ratingFor(speedTestResult.downloadSpeed, PerformanceRequirement.Metric.DOWNLOAD);
        // This local shadows the field of the same name; the field is only used to tell the first
        // call apart from later ones.
        int downloadColor = ThemeColors.INSTANCE.rateColor(downloadResult);
        PerformanceRating uploadResult = speedTestResult == null ? null : performances.get(pos).config.overallRequirements
                .ratingFor(speedTestResult.uploadSpeed, PerformanceRequirement.Metric.UPLOAD);
        int uploadColor = ThemeColors.INSTANCE.rateColor(uploadResult);

        // A negative median latency is rated POOR without consulting the requirements; for
        // example, -1 is POOR. Otherwise the latency is rated like the speeds.
        PerformanceRating pingResult = speedTestResult == null ? null :
                speedTestResult.medianLatency < 0 ? PerformanceRating.POOR : performances.get(pos).config.overallRequirements
                        .ratingFor(speedTestResult.medianLatency, PerformanceRequirement.Metric.LATENCY);
        int pingColor = ThemeColors.INSTANCE.rateColor(pingResult);

        // With no stored result the gauges stay empty and the ping shows no value.
        SystemUtils.updateSpeedCircle(Application.getAppContext(), downloadCircle, maxDownload, speedTestResult == null ? 0 : speedTestResult.downloadSpeed);
        // The first call sets the colour at once. Later calls animate from the current colour to
        // the new one over 300 ms.
        if (this.downloadColor == -1) {
            this.downloadColor = downloadColor;
            downloadCircle.setColor(downloadColor);
        } else {
            downloadCircle.setColorChangeAnimationTime(300);
            downloadCircle.animateToColor(downloadColor);
        }
        downloadTextView.setPerformance(downloadResult);

        SystemUtils.updateSpeedCircle(Application.getAppContext(), uploadCircle, maxUpload, speedTestResult == null ? 0 : speedTestResult.uploadSpeed);
        if (this.uploadColor == -1) {
            this.uploadColor = uploadColor;
            uploadCircle.setColor(uploadColor);
        } else {
            uploadCircle.setColorChangeAnimationTime(300);
            uploadCircle.animateToColor(uploadColor);
        }
        uploadTextView.setPerformance(uploadResult);

        // -1 is passed when there is no stored result, matching the negative-latency case rated
        // above.
        pingCircle.animatePing(speedTestResult == null ? -1 : speedTestResult.medianLatency);
        if (this.pingColor == -1) {
            this.pingColor = pingColor;
            pingCircle.setColor(pingColor);
        } else {
            pingCircle.setColorChangeAnimationTime(300);
            pingCircle.animateToColor(pingColor);
        }
        pingTextView.setPerformance(pingResult);
    }


    /**
     * Posted with a delay from onCreate's dialog check; it only asks the shared manager to show
     * its tips.
     */
    private Runnable showMonsterRunnable = new Runnable() {

        public void run() {
            MonsterManager.getInstance().showTips();
        }
    };

    /**
     * Cancels a pending tip so it cannot appear after the screen is left, and hides tips that are
     * showing. monsterManager stays null until onResume has run.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(showMonsterRunnable);
        }
        if (monsterManager != null) {
            if (monsterManager.isShowing()) {
                monsterManager.hideTips();
            }
        }
    }

    /**
     * When the pager still shows the page the screen was opened on, finishAfterTransition is also
     * called so the return transition can play. After a swipe, only the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getStartItemIndex() == pager.getCurrentItem()) {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    /**
     * The toolbar's up arrow is treated the same as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The monster manager is shared through getInstance, so it is reattached to this layout and
     * its listener pointed at this activity on every resume. Taps then reach onMonsterTapped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rootLayout != null) {
            monsterManager = MonsterManager.getInstance();
            monsterManager.attachTo(rootLayout);
            monsterManager.listener = this;
        }
    }

    /**
     * Reads the extra "extra_item_nr", which falls back to 0 when there is no intent or the extra
     * is absent.
     */
    private int getStartItemIndex() {
        Intent intent = getIntent();
        return intent != null ? intent.getIntExtra("extra_item_nr", 0) : 0;
    }

    /**
     * Keeps only AppPerformanceFragment instances and skips any already in the list, so repeated
     * reports do not duplicate an entry.
     */
    @Override
    public void onFragment(Fragment fragment) {
        if (fragment instanceof AppPerformanceFragment) {
            if (!performanceFragments.contains(fragment)) {
                performanceFragments.add((AppPerformanceFragment) fragment);
            }
        }
    }

    /**
     * Builds one AppPerformanceFragment per ranked app, passing the shared result, the app's
     * config and its index.
     */
    private final class PerformancePagerAdapter extends FragmentStatePagerAdapter {

        public PerformancePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            AppConfig appConfig = performances.get(index).config;
            return AppPerformanceFragment.newInstance(speedTestResult, appConfig, index);
        }

        @Override
        public int getCount() {
            // Reports 0 while performances is null, so the pager shows nothing until onCreate
            // loads the list.
            return performances == null ? 0 : performances.size();
        }
    }

    @Override
    public void onMonsterTapped() {
        // Tapping the monster opens either the grade-experience offer or the general info
        // dialog, as chosen in onCreate.
        if (showGradeExperience) {
            AnalyticsTracker.INSTANCE.sendEvent(AppPerformanceActivity.class.getSimpleName(),
                    "Clicked monster", "show grade experience dialog", -1L);
            MonsterManager.getInstance().requestDialog(new DialogCallback() {
                @Override
                public void onComplete() {
                    // The shared dialog instance is fetched inside the callback, once the manager
                    // has granted the request.
                    gradeExperienceDialog = MonsterDialog.getInstance();
                    final View view = new GradeExperienceDialog().view;
                    // The "don't show again" box lives in the custom view passed to showExtension
                    // below, and the secondary button reads it.
                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbDontShowAgain);
                    gradeExperienceDialog.setPrimaryButton(
                            getString(R.string.meteor_grading_programme_dialog_join), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The preference is written before the loop so each fragment's
                                    // grade layout reads the new "on" value.
                                    AppPreferences.getInstance().setMeteoricExperienceOn(true);
                                    gradeExperienceDialog.dismiss();
                                    showGradeExperience = false;
                                    if (!performanceFragments.isEmpty()) {
                                        for (AppPerformanceFragment fragment : performanceFragments) {
                                            boolean isMeteorGradingOn = AppPreferences.getInstance().isMeteoricExperienceOn();
                                            if (fragment.gradeLayout != null) {
                                                fragment.gradeLayout.setVisibility(isMeteorGradingOn ? View.VISIBLE : View.GONE);
                                                fragment.gradeLayout.getRootView().invalidate();
                                            }
                                        }
                                        // Notifying the adapter and dropping the drawing cache
                                        // makes the pager redraw pages whose grade layout just
                                        // changed visibility.
                                        pager.getAdapter().notifyDataSetChanged();
                                        pager.destroyDrawingCache();
                                    }
                                    AnalyticsTracker.INSTANCE.sendEvent(AppPerformanceActivity.class.getSimpleName(),
                                            "Clicked monster", "show grade experience dialog", -1L);
                                    // The follow-up dialog's "got it" sets the grade-experience
                                    // flag, and onCreate's check then stops offering it on later
                                    // visits.
                                    MonsterManager.getInstance().requestDialog(new DialogCallback() {
                                        @Override
                                        public void onComplete() {
                                            gradeExperienceDialog = MonsterDialog.getInstance();
                                            gradeExperienceDialog.setPrimaryButton(getString(R.string.got_it),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            AppPreferences.getInstance().setFlag("pref_monster_dialog_grade_experience");
                                                            gradeExperienceDialog.dismiss();
                                                        }
                                                    });
                                            if (!performanceFragments.isEmpty()) {
                                                // Finds the fragment whose app name equals the
                                                // current page's key. If one is found, the dialog
                                                // anchors on its grade button, with the text carried
                                                // in the button's tag; otherwise a plain message is
                                                // shown. When no fragment has registered, this
                                                // dialog is not shown at all.
                                                AppPerformanceFragment selected = null;
                                                for (AppPerformanceFragment fragment : performanceFragments) {
                                                    if (selectedPerformanceKey != null && selectedPerformanceKey.equals(fragment.app.name)) {
                                                        selected = fragment;
                                                        break;
                                                    }
                                                }
                                                Button button = selected == null ? null : selected.gradeButton;
                                                if (button != null) {
                                                    button.setTag(new DialogText(getString(R.string.grade_experience_grade_this_app),
                                                            getString(R.string.grade_experience_dialog_explanation)));
                                                    gradeExperienceDialog.showForAnchor(button);
                                                } else {
                                                    gradeExperienceDialog
                                                            .showMessage(getString(R.string.grade_experience_grade_this_app),
                                                                    getString(R.string.grade_experience_dialog_explanation));
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                    gradeExperienceDialog.setSecondaryButton(
                            getString(R.string.meteor_grading_programme_dialog_not_interested), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Grading is switched off whichever way the checkbox is set.
                                    AppPreferences.getInstance().setMeteoricExperienceOn(false);
                                    // With "don't show again" ticked, the flag stops the offer
                                    // from returning and no page is refreshed. Otherwise every
                                    // page is re-laid out with grading now off.
                                    if (checkBox.isChecked()) {
                                        AppPreferences.getInstance().setFlag("pref_monster_dialog_grade_experience");
                                        showGradeExperience = false;
                                    } else {
                                        if (!performanceFragments.isEmpty()) {
                                            for (AppPerformanceFragment fragment : performanceFragments) {
                                                boolean isMeteorGradingOn = AppPreferences.getInstance().isMeteoricExperienceOn();
                                                if (fragment.gradeLayout != null) {
                                                    fragment.gradeLayout.setVisibility(isMeteorGradingOn ? View.VISIBLE : View.GONE);
                                                    fragment.gradeLayout.getRootView().invalidate();
                                                }
                                            }
                                            pager.getAdapter().notifyDataSetChanged();
                                            pager.destroyDrawingCache();
                                        }
                                    }
                                    // The offer closes on both branches, whether or not the
                                    // checkbox was ticked.
                                    gradeExperienceDialog.dismiss();
                                }
                            });
                    // The offer is shown with the custom view that holds the checkbox.
                    gradeExperienceDialog.showExtension(
                            getString(R.string.grade_experience_dialog_title),
                            getString(R.string.meteor_grading_programme_dialog_explanation),
                            view);
                }
            });
        } else {
            // General info dialog. Its "got it" sets the app-performance flag, so later visits go
            // on to the grade-experience check in onCreate instead.
            AnalyticsTracker.INSTANCE.sendEvent(AppPerformanceActivity.class.getSimpleName(),
                    "Clicked monster", "show general info dialog", -1L);
            MonsterManager.getInstance().requestDialog(new DialogCallback() {
                @Override
                public void onComplete() {
                    gradeDialog = MonsterDialog.getInstance();
                    gradeDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppPreferences.getInstance().setFlag("pref_monster_dialog_app_performance");
                            gradeDialog.dismiss();
                        }
                    });
                    gradeDialog
                            .showMessage(getString(R.string.monster_dialog_appperformance_title),
                                    getString(R.string.monster_dialog_appperformance_message));
                }
            });
        }
    }

    /**
     * Finishes the activity and always reports true.
     */
    public boolean closeScreen() {
        finish();
        return true;
    }
}

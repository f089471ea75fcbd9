/*
 * Runs the speed test screen: an intro with three circles and a start button, a card that slides
 * up during a test, and afterwards a horizontal list of apps rated against the result. startTest
 * may first show a data usage dialog and return. Otherwise it animates the intro or old results
 * away and, after 800 ms, calls runSpeedTest, setupThresholds, resetUi and startPingAnimation in
 * that order. The runner's phase reports reach onTestProgress on the UI thread and store
 * currentTest and testState, which updateRunnable polls about once a second during download and
 * upload. On completion saveResult stores the result in the background and records lastTestId for
 * list clicks, while closeCard stops a run and replays the intro. setMainUiEnabled locks the host
 * MainActivity's tabs, paging and drawer while a test or intro animation is in progress.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.Task;
import com.raltatia.datacollection.measurements.TaskTypes.TaskType;
import com.raltatia.datacollection.measurements.throughput.ResultListener;
import com.raltatia.datacollection.measurements.throughput.SpeedTestResult;
import com.raltatia.datacollection.measurements.throughput.SpeedTestRunner;
import com.raltatia.datacollection.measurements.throughput.CompletionListener;
import com.raltatia.datacollection.measurements.SpeedTestLauncher;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.adapters.AppListAdapter;
import meteor.test.and.grade.internet.connection.speed.animations.ViewSlider;
import meteor.test.and.grade.internet.connection.speed.callbacks.DialogCallback;
import meteor.test.and.grade.internet.connection.speed.callbacks.Dismissable;
import meteor.test.and.grade.internet.connection.speed.callbacks.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.ResultSelectListener;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.customviews.Meteor;
import meteor.test.and.grade.internet.connection.speed.customviews.SmoothProgressBar;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.monster.DataUsageDialog;
import meteor.test.and.grade.internet.connection.speed.monster.DialogText;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.monster.PerformanceDialog;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRequirement;
import meteor.test.and.grade.internet.connection.speed.results.requirements.RequirementSet;
import meteor.test.and.grade.internet.connection.speed.tasks.SaveResultTask;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.LayoutUtils;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtils;

/**
 * The hosting context must implement FragmentListener, because onCreateView casts to it without
 * checking; ResultSelectListener and Dismissable are optional and are only used when the context
 * implements them.
 */
public final class SpeedtestFragment extends Fragment {
    /**
     * Static, so it outlives a fragment instance but not the process. It is -1 until
     * SaveResultTask reports a saved test. List clicks compare it with the newest stored id to
     * decide whether performance can be opened.
     */
    static long lastTestId = -1L;
    /**
     * Visible only on the intro screen, so showTipForCurrentScreen uses its visibility to tell the
     * intro apart from results. Its DialogText tag feeds the run-test tip anchored to it.
     */
    public Button startTestButton;
    /**
     * Taken from the wall clock when runSpeedTest builds the task and copied into task.startTime.
     */
    private long testStartTime;
    /**
     * Last phase reported to onTestProgress and null before the first report. updateRunnable
     * switches on it, and it is first posted from DL_PREPARING, after this field has been set.
     */
    SpeedTestRunner.Phase testState;
    /*
        Circle fields
         */
    CircularTextView pingLabel;
    CircularTextView downloadLabel;
    CircularTextView uploadLabel;
    /**
     * An alpha of exactly 1 marks the results list as shown; showTipForCurrentScreen and
     * showAppsTip test for that value.
     */
    public RecyclerView recyclerView;
    /**
     * Replaced with a new instance each time setupAdapter runs, including after every return from
     * the app chooser.
     */
    AppListAdapter adapter;
    RelativeLayout headerLayout;
    RelativeLayout closeCardButton;
    RelativeLayout resultHeaderLayout;
    /**
     * Parked one card height below its laid-out place by the first global layout pass, then slid
     * to translationY 0 by startTest and back down by closeCard.
     */
    RelativeLayout cardLayout;
    Meteor pingMeteor;
    Meteor downloadMeteor;
    Meteor uploadMeteor;
    /**
     * Loaded once per view from AppPerformanceConfig. It supplies both the circle maximums in
     * setupThresholds and every rating used to colour circles, labels, meteors and the progress
     * bar.
     */
    private RequirementSet performanceCalculator;
    /**
     * A fresh launcher for each run. saveResult hands it to SaveResultTask, so it must still hold
     * the run that just completed.
     */
    SpeedTestLauncher speedTestRunner;
    /**
     * Filled from the default display in onCreateView; only its widthPixels is used, as the width
     * given to the adapter.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Scratch value overwritten by each update method; it holds the rating from the most recent
     * ping, download or upload update.
     */
    private PerformanceRating performanceRating;
    Circle pingCircle;
    Circle downloadCircle;
    Circle uploadCircle;
    /**
     * True while the intro is showing. startTest uses it to choose between sliding the card up and
     * sliding the previous results out, and closeCard sets it back 1000 ms after closing.
     */
    boolean isFirstRun = true;
    /**
     * One handler carries polling, the progress fill and all delayed UI steps. removeCallbacks on
     * it cancels by Runnable identity, so each runnable that must be cancelled is kept in a field.
     */
    Handler handler = new Handler();
    Runnable updateRunnable = new Runnable() {
        @Override
        public final void run() {
            // Only the two running phases refresh a circle from currentTest. The preparing and
            // started phases update the circles directly in onTestProgress instead.
            switch (testState) {
                case DL_RUNNING:
                    updateDownloadProgress();
                    break;
                case UL_RUNNING:
                    updateUploadProgress();
                    break;
                default:
                    break;
            }
            // Reposts itself unconditionally, so polling continues through every state until
            // removeCallbacks runs in closeCard, JUST_COMPLETED or onDestroyView. Outside the two
            // running states a tick does nothing.
            handler.postDelayed(updateRunnable, 1034L);
        }
    };
    /**
     * Latest result from the runner and null until the first report. onResume treats a non-null
     * value as proof that a test has run in this fragment.
     */
    SpeedTestResult currentTest;
    Button startAgainButton;
    /**
     * The poor-rating colour, used as the neutral starting colour for circles, meteors and the
     * progress bar each time the UI is reset.
     */
    int themeColor;
    /**
     * viewHeight and viewWidth are the card's size, measured once in the global layout listener.
     * They are zero before that, so any position computed from them earlier lands at the origin.
     */
    int viewHeight;
    int viewWidth;
    /**
     * Shared with the ping listener so that each integer step is handled once, even though
     * onAnimationUpdate fires on every frame. For example, frames reading 7, 7, 8 handle only 7
     * and 8.
     */
    int lastAnimatedValue;
    ValueAnimator pingAnimator;
    /**
     * Created anew in progressRunnable each time; cancelled on stage changes and ended on
     * completion or close, which jumps the bar to full.
     */
    ObjectAnimator progressAnimator;
    SmoothProgressBar progressBar;
    TextView connectionNameText;
    /**
     * Dismissed right after a test is started.
     */
    private Dismissable uiListener;
    /**
     * Receives each saved result from saveResult; the connection name text is updated only when it
     * is set.
     */
    ResultSelectListener activityListener;
    /**
     * The MonsterDialog singleton as last configured here. Button listeners read this field when
     * clicked, not the instance they were built with.
     */
    MonsterDialog dialog;
    /*
           Intro fields
            */
    private Circle introPingCircle;
    private Circle introDownloadCircle;
    private Circle introUploadCircle;
    private Button addMoreButton;
    private View positionAnchorView;
    /**
     * A single-value ObjectAnimator starts from the current progress, and both callers set
     * progress to 0 first. The bar therefore fills from 0 to 1000 linearly over 10 s, which is 100
     * units per second.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000);
            progressAnimator.setDuration(10000L);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.start();
        }
    };
    private TextView headerText;
    /**
     * Horizontal offset for the start-again and add-more buttons. resetUi uses it negated for
     * left-to-right layouts and as is for right-to-left.
     */
    private float buttonRightMargin;
    private float marginBottom;
    /**
     * These thresholds are refreshed by setupThresholds on every run. The speed thresholds are the
     * requirement values divided by 1000 with truncation.
     */
    private int poorPingThreshold;
    private int awesomePingThreshold;
    private int awesomeDownloadThreshold;
    private int awesomeUploadThreshold;
    private LinearLayout refreshLayout;
    /**
     * Limits the data usage dialog to once per fragment instance, even when its "don't show again"
     * preference is never set.
     */
    private boolean dataUsageDialogShown = false;
    /**
     * Last rating colour, overwritten together with performanceRating by each update method.
     */
    private int performanceColor;
    private boolean isRtl = false;

    /**
     * The section number is stored under "object", but nothing in this class reads it back.
     */
    public static SpeedtestFragment newInstance(final int sectionNumber) {
        Bundle args = new Bundle();
        args.putInt("object", sectionNumber);

        SpeedtestFragment fragment = new SpeedtestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Views are found and wired here, but anything that depends on view sizes waits for the
        // global layout listener below, because sizes are zero until the first layout.
        View rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
        ((FragmentListener) getContext()).onFragment(this);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        isRtl = LayoutUtils.isRtlLayout(getContext());
        buttonRightMargin = getResources().getDimension(R.dimen.button_right_margin);
        marginBottom = getContext().getResources().getDimension(R.dimen.margin_bottom);

        startTestButton = (Button) rootView.findViewById(R.id.btStartTest);
        startTestButton.setTag(new DialogText(getString(R.string.monster_dialog_title_speedtest), getString(R.string.monster_dialog_message_speedtest)));
        startTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                startTest();
            }
        });

        positionAnchorView = rootView.findViewById(R.id.fakeViewToCalculatePositionToAnimateCircles);
        startAgainButton = (Button) rootView.findViewById(R.id.btStartTestAgain);
        // Hidden and disabled until a test completes or the card is closed; resetUi and startTest
        // keep it disabled while a test runs.
        startAgainButton.setAlpha(0f);
        startAgainButton.setEnabled(false);
        startAgainButton.setClickable(false);
        startAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                startTest();
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        headerText = (TextView) rootView.findViewById(R.id.tvHeader);
        connectionNameText = (TextView) rootView.findViewById(R.id.tvConnectionName);
        connectionNameText.setAlpha(0f);
        addMoreButton = (Button) rootView.findViewById(R.id.btAddMore);
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                        "Clicked add more text button","", -1L);
                // Request code 0; onActivityResult ignores the code and reacts only to the result
                // code.
                startActivityForResult(new Intent(getContext(), AppChooserActivity.class), 0);
            }
        });

        pingCircle = (Circle) rootView.findViewById(R.id.circlePing);
        downloadCircle = (Circle) rootView.findViewById(R.id.circleDownload);
        uploadCircle = (Circle) rootView.findViewById(R.id.circleUpload);
        pingLabel = (CircularTextView) rootView.findViewById(R.id.labelPing);
        downloadLabel = (CircularTextView) rootView.findViewById(R.id.labelDownload);
        uploadLabel = (CircularTextView) rootView.findViewById(R.id.labelUpload);
        introPingCircle = (Circle) rootView.findViewById(R.id.introCirclePing);
        introDownloadCircle = (Circle) rootView.findViewById(R.id.introCircleDownload);
        introUploadCircle = (Circle) rootView.findViewById(R.id.introCircleUpload);
        cardLayout = (RelativeLayout) rootView.findViewById(R.id.cardSpeedTest);
        closeCardButton = (RelativeLayout) rootView.findViewById(R.id.rlButtonCloseCard);
        // Disabled until the delayed step in startTest enables it and fades it in.
        closeCardButton.setEnabled(false);
        closeCardButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                closeCard();
            }
        });
        resultHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.layoutResultHeader);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.layoutHeader);
        refreshLayout = (LinearLayout) rootView.findViewById(R.id.layoutRefreshTest);
        pingMeteor = (Meteor) rootView.findViewById(R.id.pingMeteor);
        downloadMeteor = (Meteor) rootView.findViewById(R.id.downloadMeteor);
        uploadMeteor = (Meteor) rootView.findViewById(R.id.uploadMeteor);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.pbSpeedTest);

        // A horizontal layout manager shows the rated apps as one row that scrolls sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Runs only on the first layout pass, when the card's real size is known.
        cardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Removed first, because every later layout pass would otherwise push the card off
                // screen again and replay the intro.
                cardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewWidth = cardLayout.getWidth();
                viewHeight = cardLayout.getHeight();
                //Start the card outside screen layout.
                cardLayout.setY(viewHeight);
                // The header and the list wait one card width to the right until JUST_COMPLETED
                // brings them in.
                headerLayout.setX(viewWidth);
                recyclerView.setX(viewWidth);

                // The main UI stays locked for 1700 ms, or for 3700 ms while the welcome dialog
                // flag is still unset.
                int delay = 0;
                AppPreferences.getInstance();
                if (!AppPreferences.getFlag("pref_monster_dialog_welcome")) {
                    delay = 2000;
                }

                //Disable the main UI while the intro circles come in
                setMainUiEnabled(false);

                //Animate the intro circles in
                layoutIntroCircles();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMainUiEnabled(true);
                    }
                }, delay + 1700);
            }
        });

        // The adapter is built here so the list is ready before any test. onActivityResult
        // rebuilds it after the chooser returns.
        setupAdapter();
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (getContext() instanceof ResultSelectListener) {
            activityListener = (ResultSelectListener) getContext();
        }

        if (getContext() instanceof Dismissable) {
            uiListener = (Dismissable) getContext();
        }

        // The theme colour must be set before resetUi or resetCircle run, since both paint with
        // it.
        themeColor = ThemeColors.INSTANCE.poorColor;
        performanceCalculator = AppPerformanceConfig.getRequirementSet(getContext());

        //Apply the swipe tabs preference to the view pager
        AppPreferences.getInstance();
        // Applies the saved swipe preference to the pager each time the view is created.
        // setMainUiEnabled later toggles paging only when this preference is on.
        boolean swipingEnabled = AppPreferences.isSwipeTabsEnabled();
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setPagingEnabled(swipingEnabled);
        }

        return rootView;
    }

    /**
     * Builds a raw list of the AppConfig of each ranked status, skipping null statuses and null
     * configs. Lists shorter than six gain one plain Object that is not an AppConfig, so four
     * configs give five entries and six configs give six.
     */
    private void setupAdapter() {
        final List apps = new ArrayList<>();

        for (AppStatus status : AppPerformanceConfig.getRankedStatuses(getContext())) {
            AppConfig config = status != null ? status.config : null;
            if (config != null)
                apps.add(config);
        }

        if (apps.size() < 6)
            apps.add(new Object());

        // The adapter gets the screen width from displayMetrics, which onCreateView fills before
        // it calls this method.
        adapter = new AppListAdapter(apps, getContext(), displayMetrics.widthPixels);
        recyclerView.setAdapter(adapter);

        // The click handler captures this call's apps list, so its positions match the adapter
        // built here.
        adapter.itemClickListener = new AppListAdapter.ItemClickListener() {
            @Override
            public final void onItemClick(View iconView, View nameView, final int position) {
                long testId = lastTestId;
                SpeedDatabase.getInstance();
                // lastTestId starts at -1, so before any save in this process a click always shows
                // the snackbar. After saving test 12 with a maximum stored id of 12, clicks open
                // performance.
                if(testId != SpeedDatabase.getMaxId()) {
                    //The latest result has not been stored yet, so there is no performance to show
                    Snackbar.make(recyclerView, R.string.no_speed_test_results_in_history, Snackbar.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(getContext(), AppPerformanceActivity.class);
                    // The position is passed on as is; the bounds check that follows only guards
                    // the analytics lookup.
                    intent.putExtra("extra_item_nr", position);
                    if (position >= 0 && position < apps.size()) {
                        Object item = apps.get(position);
                        if (item instanceof AppConfig) {
                            AppConfig appConfig = (AppConfig) item;
                            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                    "Clicked to view performance", appConfig.name, position);
                        }
                    }

                    // Shared element transitions exist from API 21. Names are made unique per
                    // position, such as Icon_3 and Name_3, so the activity can match the icon and
                    // name views.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iconView.setTransitionName("Icon_" + position);
                        nameView.setTransitionName("Name_" + position);

                        Pair<View, String> iconPair = Pair.create(iconView, iconView.getTransitionName());
                        Pair<View, String> namePair = Pair.create(nameView, nameView.getTransitionName());

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), iconPair, namePair);

                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent, null);
                    }
                }
            }
        };

        adapter.addAppListener = new AppListAdapter.AddAppListener() {
            @Override
            public final void onAddClicked() {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                        "Clicked add more + button in list", "", -1L);
                startActivityForResult(new Intent(getContext(), AppChooserActivity.class), 0);
            }
        };
    }

    /**
     * Rebuilds the adapter first so apps picked in the chooser appear. A result code of 2 starts a
     * test. Otherwise performance stays visible when the adapter reports one item, or when the
     * code is not RESULT_FIRST_USER (1) and the refresh row is hidden. In any other case the
     * refresh row is shown and performance hidden; for example, code 1 with two items shows the
     * refresh row.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        setupAdapter();
        if (resultCode == 2) {
            //Start the speedtest
            startTest();
        } else if (adapter.getItemCount() == 1 || (resultCode != Activity.RESULT_FIRST_USER && refreshLayout.getVisibility() != View.VISIBLE)) {
            adapter.showPerformance = true;
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            adapter.showPerformance = false;
            adapter.notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //Animate circles in from each side of the screen
    final void layoutIntroCircles() {
        // Does nothing once the fragment is no longer active, which matters because closeCard
        // calls this too.
        if (!SystemUtils.isFragmentActive(this))
            return;

        // Each intro circle starts one screen width away on both axes: ping up and right, download
        // down and right, upload down and left, since positive Y points down.
        int farAwayPosition = SystemUtils.getScreenWidth();

        setCircleTranslation(introPingCircle, farAwayPosition, -farAwayPosition);
        setCircleTranslation(introDownloadCircle, farAwayPosition, farAwayPosition);
        setCircleTranslation(introUploadCircle, -farAwayPosition, farAwayPosition);

        // Integer division centres the button in the card. For example, a 1080 px card and a 301
        // px button give 540 - 150 = 390.
        startTestButton.setX(viewWidth / 2 - startTestButton.getWidth() / 2);
        startTestButton.setY(viewHeight / 2 - startTestButton.getHeight() / 2);
        // Ping and download arrive over 1000 ms, and upload over 1200 ms.
        animateCircleIn(introPingCircle, 1000);
        animateCircleIn(introDownloadCircle, 1000);
        animateCircleIn(introUploadCircle, 1200);
    }

    /**
     * Also restores full alpha, which undoes startTest setting the intro circles to 0 when
     * closeCard replays the intro.
     */
    private static void setCircleTranslation(final Circle circle, final float x, final float y) {
        circle.setAlpha(1f);
        circle.setTranslationX(x);
        circle.setTranslationY(y);
    }

    /**
     * Slides one intro circle to the centre of the card. It uses the platform decelerate_cubic
     * interpolator on API 21 and above and a plain DecelerateInterpolator below that.
     */
    private void animateCircleIn(Circle circle, int duration) {
        ViewSlider slider = new ViewSlider(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            slider.interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
        else
            slider.interpolator = new DecelerateInterpolator();

        // The end point is computed with integer division before widening to float. For example, a
        // 1080 px card and a 201 px circle give 540 - 100 = 440.
        float endX = viewWidth / 2 - circle.getWidth() / 2;
        float endY = viewHeight / 2 - circle.getHeight() / 2;
        slider.slideTo(circle, endX, endY, 500, duration);
    }

    // Refresh the app list
    @Override
    public final void onResume() {
        // Reloads the latest stored result into the list only after this fragment has seen a test,
        // so returning from another screen shows current ratings.
        if (currentTest != null) {
            SpeedDatabase.getInstance();
            adapter.setPerformanceData(SpeedDatabase.getLatest());
        }

        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    // A test still running when the view goes reports here no more, so its polling loop ends.
    @Override
    public final void onDestroyView() {
        // Polling must stop here; a later tick would touch views that no longer exist.
        handler.removeCallbacks(updateRunnable);
        super.onDestroyView();
    }

    /**
     * Used only as the analytics label for a run. It gives the active network's type name (such as
     * WIFI), "NONE" when there is no active network or getContext throws a NullPointerException
     * after detach, and an empty string when there is no ConnectivityManager.
     */
    private String getConnectionType() {
        String connectionType;
        try {
            //Grab the connection type
            ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connManager == null) {
                connectionType = "";
            } else {
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                connectionType = activeNetwork == null ? "NONE" : activeNetwork.getTypeName();
            }

        } catch (final NullPointerException e) {
            ErrorLogger.logException(e);
            connectionType = "NONE";
        }
        return connectionType;
    }

    private void setActionBarTitle(String title) {
        // Requires the host to be an AppCompatActivity; the title is left unchanged when there is
        // no support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Only TYPE_WIFI gets a prefix, formed as the Wi-Fi string followed by ": "; every other type
     * gets an empty string. A getString failure while detached is logged and also gives an empty
     * string.
     */
    private String getConnectionPrefix(int connectionType) {
        String bottomText = "";
        try {
            switch (connectionType) {
                case ConnectivityManager.TYPE_WIFI:
                    bottomText = getString(R.string.connection_wifi) + ": ";
                    break;
                default:
                    break;
            }
        } catch (IllegalStateException ex) {
            ErrorLogger.logException(ex);
        }

        return bottomText;
    }

    private static void hideView(final View view) {
        // A 100 ms fade to alpha 0 with no delay. The view stays in place and clickable, which is
        // why the close button is also disabled wherever it is hidden.
        fadeView(view, 0f, 100, 0);
    }

    private static void fadeView(final View view, final float alpha, final int duration, final int delay) {
        // Sets the duration and delay on every call, because a view's ViewPropertyAnimator keeps
        // these settings between animate() calls.
        view.animate().
                alpha(alpha)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();
    }

    private void closeCard() {
        // Stops the runner first, then stops polling and the bar fill, so no timer keeps updating
        // a card that is being closed.
        SpeedTestRunner.stop();
        hideView(uploadMeteor);
        progressBar.setAlpha(0f);
        handler.removeCallbacks(updateRunnable);
        setKeepScreenOn(false);
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.end();
        }
        // resetUi runs while the card is still on screen; the 400 ms slide down by viewHeight
        // hides its repositioning.
        resetUi();
        startAgainButton.setEnabled(true);
        startAgainButton.setClickable(true);
        cardLayout.animate().translationY(viewHeight).setDuration(400L).start();
        layoutIntroCircles();
        // After 1000 ms, once the card has slid away, the intro state is restored: first-run mode,
        // a visible start button, an unlocked UI and resumed tips.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                isFirstRun = true;
                startTestButton.setVisibility(View.VISIBLE);
                setMainUiEnabled(true);
                MonsterManager manager = MonsterManager.getInstance();
                if (manager != null) {
                    manager.resumeTips();
                }
            }
        }, 1000L);
        closeCardButton.setAlpha(0f);
        closeCardButton.setEnabled(false);
        setActionBarTitle(getString(R.string.app_name));
    }

    /**
     * Always called on the UI thread through runOnUiThread. The result and state are stored first
     * because updateRunnable and the update methods read them. When state.failed is set, the stage's
     * meteor is hidden and the stage's main animations are skipped.
     */
    private void onTestProgress(final SpeedTestResult result, final SpeedTestRunner.Phase state) {
        // DL_PREPARING, UL_STARTED and JUST_COMPLETED rebuild the display for the next stage, and
        // DL_STARTED only pushes the ping value again. PING_RUNNING and DL_RUNNING react only to
        // failure, and UL_PREPARING draws the final download value before its failure check. The
        // four transition and update branches are skipped while the fragment is inactive, but the
        // fields above are still updated.
        currentTest = result;
        testState = state;
        switch (state) {
            case PING_RUNNING:
                if (state.failed) {
                    hideView(pingMeteor);
                }
                break;
            case DL_PREPARING:
                // DL_PREPARING and DL_STARTED both push the value of bestLatency() into the ping circle, so
                // the ping readout ends on it.
                updatePingProgress(currentTest.bestLatency());
                if (state.failed) {
                    hideView(downloadMeteor);
                }
                // Moves ping aside so its centre sits four fifths across the card. For example, a
                // 1000 px card and a 200 px circle give 1000 - 200 - 100 = 700. Download is then
                // brought in, and handler.post starts polling at once.
                if (!state.failed && SystemUtils.isFragmentActive(this)) {
                    pingMeteor.stopMoving();
                    downloadMeteor.startMoving();
                    if (pingAnimator != null && pingAnimator.isRunning()) {
                        pingAnimator.cancel();
                    }
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        progressAnimator.cancel();
                    }
                    pingCircle.animate().x(viewWidth - viewWidth / 5 - pingCircle.getWidth() / 2).setDuration(500L).start();
                    pingLabel.animate().x(viewWidth - viewWidth / 5 - pingLabel.getWidth() / 2).setDuration(500L).start();
                    setActionBarTitle(getString(R.string.testing_download));
                    handler.post(updateRunnable);
                    hideView(pingMeteor);
                    fadeView(downloadMeteor, 1f, 300, 0);
                    downloadMeteor.animate().translationY(-50f).setDuration(900L).setInterpolator(new DecelerateInterpolator())
                            .start();
                    fadeView(downloadCircle, 1f, 300, 0);
                    fadeView(downloadLabel, 1f, 300, 0);
                    // The bar leaves the indeterminate ping mode, restarts from 0 and is refilled
                    // through scheduleProgressAnimation.
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    progressBar.setColor(themeColor);
                    scheduleProgressAnimation();
                }
                break;
            case DL_STARTED:
                updatePingProgress(currentTest.bestLatency());
                break;
            case DL_RUNNING:
                if (state.failed) {
                    hideView(downloadMeteor);
                }
                break;
            case UL_PREPARING:
                // The last download update happens here, because polling now does nothing until
                // UL_RUNNING.
                updateDownloadProgress();
                if (state.failed) {
                    Toast.makeText(getContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    hideView(uploadMeteor);
                }
                break;
            case UL_STARTED:
                // On failure the whole upload transition is skipped, so download stays in place
                // and the upload circle stays hidden.
                if (state.failed) {
                    hideView(uploadMeteor);
                    break;
                }
                if (SystemUtils.isFragmentActive(this)) {
                    downloadMeteor.stopMoving();
                    uploadMeteor.startMoving();
                    setActionBarTitle(getString(R.string.testing_upload));
                    hideView(downloadMeteor);
                    fadeView(uploadMeteor, 1f, 300, 0);
                    uploadMeteor.animate().translationY(0f).setDuration(900L).setInterpolator(new DecelerateInterpolator())
                            .start();
                    // Download moves so its centre sits one fifth across the card; a 1000 px card
                    // and a 200 px circle give 200 - 100 = 100. Upload keeps the centred position
                    // that resetCircle gave it.
                    downloadCircle.animate().x(viewWidth / 5 - downloadCircle.getWidth() / 2).setDuration(500L).start();
                    downloadLabel.animate().x(viewWidth / 5 - downloadLabel.getWidth() / 2).setDuration(500L).start();
                    fadeView(uploadCircle, 1f, 300, 0);
                    fadeView(uploadLabel, 1f, 300, 0);
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        progressAnimator.cancel();
                    }
                    progressBar.setColor(themeColor);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    scheduleProgressAnimation();
                }
                break;
            case JUST_COMPLETED:
                // The final upload value is drawn before polling stops. The result itself is saved
                // separately, when the launcher's completion listener fires.
                updateUploadProgress();
                if (SystemUtils.isFragmentActive(this)) {
                    setActionBarTitle(getString(R.string.speed_test_results));
                    hideView(uploadMeteor);
                    hideView(closeCardButton);
                    closeCardButton.setEnabled(false);
                    progressBar.setAlpha(0f);
                    startAgainButton.setEnabled(true);
                    startAgainButton.setClickable(true);
                    handler.removeCallbacks(updateRunnable);
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        progressAnimator.end();
                    }
                    pingMeteor.stopMoving();
                    downloadMeteor.stopMoving();
                    uploadMeteor.stopMoving();
                    progressBar.setVisibility(View.GONE);
                    // The circles drop one after another with delays of 0, 200 and 400 ms, in the
                    // order ping, upload, download. The header fades in from 300 ms and the list
                    // slides in from the right at 700 ms.
                    animateCircleDown(pingCircle, 0);
                    animateCircleDown(uploadCircle, 200);
                    animateCircleDown(downloadCircle, 400);
                    resultHeaderLayout.animate().alpha(1f).setDuration(600L).setStartDelay(300L).start();
                    headerLayout.setX(0f);
                    headerLayout.animate().alpha(1f).setDuration(600L).setStartDelay(300L).start();
                    recyclerView.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).translationX(0f)
                            .setDuration(750L).setStartDelay(700L).start();
                    fadeView(pingLabel, 0f, 50, 0);
                    fadeView(downloadLabel, 0f, 50, 0);
                    fadeView(uploadLabel, 0f, 50, 0);
                    setMainUiEnabled(true);
                    MonsterManager manager = MonsterManager.getInstance();
                    if (manager != null) {
                        manager.resumeTips();
                    }
                    setKeepScreenOn(false);
                }
                break;
            default:
                break;
        }
    }

    private void saveResult() {
        // Skipped when the fragment is inactive, so a result completed after leaving is not saved
        // from here.
        if (SystemUtils.isFragmentActive(this)) {
            new SaveResultTask(speedTestRunner, new SaveResultTask.Callback() {
                @Override
                public final void onComplete(long testId, TestResult result) {
                    // The callback records the new id before anything else, which is what lets
                    // list clicks compare it with the newest stored id.
                    lastTestId = testId;
                    adapter.showPerformance = true;
                    adapter.setPerformanceData(result);
                    uploadMeteor.stopMoving();
                    if (activityListener != null) {
                        activityListener.onResultSelected(result);
                        if (result != null) {
                            // The connection name is updated only when an activity listener is set
                            // and the result is not null.
                            String prefix = getConnectionPrefix(result.connectionType);
                            connectionNameText.setText(prefix + result.getDisplayName());
                        }
                    }
                }
            }).execute(new Void[0]);
        }
    }

    private void runSpeedTest() {
        // App.context is filled from this app's context before the measurement library is started,
        // if it is not set yet.
        if (App.context == null) {
            App.context = Application.getAppContext();
        }
        AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Run Speedtest", getConnectionType(), -1L);
        Task task = new Task("manual", TaskType.SPEED, null, true);
        testStartTime = System.currentTimeMillis();
        task.startTime = testStartTime;
        task.listener = new ResultListener() {
            @Override
            public final void onResult(final SpeedTestResult result, final SpeedTestRunner.Phase state) {
                // Reports may arrive on another thread, so they are moved to the UI thread. While
                // detached they are dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            onTestProgress(result, state);
                        }
                    });
                }
            }
        };
        speedTestRunner = new SpeedTestLauncher();
        SpeedTestLauncher runner = speedTestRunner;
        // Registered before start(task), so a completion cannot be reported before the listener is
        // added. Saving also happens on the UI thread.
        CompletionListener readyListener = new CompletionListener() {
            @Override
            public final void onComplete() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            saveResult();
                        }
                    });
                }
            }
        };
        runner.completionListeners.add(readyListener);
        speedTestRunner.start(task);
        // Whatever the host dismisses happens only after the test has been started.
        if (uiListener != null) {
            uiListener.dismiss();
        }
    }

    /**
     * Sets circle maximums from the requirement set. With an example poor max latency of 200 and
     * an awesome max of 50, the ping circle range is 150 and its awesome mark is 50. An awesome
     * minDownload of 25000 gives a download maximum of 25, and 1500 gives 1 because of truncation.
     */
    private void setupThresholds() {
        if (SystemUtils.isFragmentActive(this)) {
            // Meteor maximums are fixed at 1, matching the value 1 that resetMeteor sets.
            pingMeteor.setMaxValue(1);
            poorPingThreshold = (int) performanceCalculator.getRequirement(PerformanceRating.POOR).maxLatency;
            awesomePingThreshold = (int) performanceCalculator.getRequirement(PerformanceRating.AWESOME).maxLatency;
            pingCircle.setMaxValue(poorPingThreshold - awesomePingThreshold);
            pingCircle.setMaxAwesomePingValue(awesomePingThreshold);
            awesomeDownloadThreshold = (int) (performanceCalculator.getRequirement(PerformanceRating.AWESOME).minDownload / 1000L);
            downloadMeteor.setMaxValue(1);
            downloadCircle.setMaxValue(awesomeDownloadThreshold);
            awesomeUploadThreshold = (int) (performanceCalculator.getRequirement(PerformanceRating.AWESOME).minUpload / 1000L);
            uploadMeteor.setMaxValue(1);
            uploadCircle.setMaxValue(awesomeUploadThreshold);
        }
    }

    /**
     * Plays ping over 2800 ms as 30 integer steps, about 93 ms each. The first handled step reads
     * bestLatency() and builds a range around it. Later steps show random values in that range, and step 30
     * always shows the measured value.
     */
    private void startPingAnimation() {
        if (SystemUtils.isFragmentActive(this)) {
            // The bar is set to indeterminate for the whole ping stage. updatePingProgress tints
            // its indeterminate drawable because of that.
            setActionBarTitle(getString(R.string.testing_ping));
            pingCircle.setAlpha(1f);
            pingLabel.setAlpha(1f);
            pingMeteor.startMoving();
            fadeView(pingMeteor, 1f, 300, 0);
            pingMeteor.animate().translationX(SystemUtils.dpToPixels(getContext(), 30))
                    .setDuration(900L).setInterpolator(new DecelerateInterpolator()).start();
            progressBar.setAlpha(1f);
            progressBar.setColor(themeColor);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            progressBar.setProgress(2000);
            if (SystemUtils.isFragmentActive(this)) {
                pingAnimator = ValueAnimator.ofInt(1, 30);
                // One range per run. It stays at its defaults until a step reads a non-negative
                // bestLatency.
                final SystemUtils.ValueRange range = new SystemUtils.ValueRange();
                //Once a ping has been measured, show random values around it until the last step
                pingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // Per-animation state: the current step, the latency read at the measured step
                    // and the random value last shown.
                    int step = -1;
                    int measuredPing = -1;
                    long shownPing = -1L;

                    @Override
                    public final void onAnimationUpdate(ValueAnimator animator) {
                        // The animator runs from 1 to 30, so step 30 always goes to the measuring
                        // branch and ends on the real value.
                        step = (Integer) animator.getAnimatedValue();
                        if (step != lastAnimatedValue) {
                            lastAnimatedValue = step;
                            if (currentTest != null) {
                                // The else branch runs when ready is false or on step 30. It sets
                                // ready, so the following steps show random values until step 30.
                                if (currentTest.ready && step != 30) {
                                    long value;
                                    // Draws from lower to lower + span - 1, with a floor of 1.
                                    // With hypothetical margins of 0.25, a ping of 40 gives upper
                                    // 50, lower 30, span 20 and values 30 to 49. An unset range
                                    // shows -1.
                                    if (range.base > 0L && range.span != 0L) {
                                        long lower = range.lower;
                                        value = Math.max(1L, SystemUtils.getRandom().nextInt((int) range.span) + lower);
                                    } else {
                                        value = -1L;
                                    }
                                    shownPing = value;
                                    updatePingProgress((int) shownPing);
                                } else {
                                    currentTest.ready = true;
                                    measuredPing = currentTest.bestLatency();
                                    long ping = measuredPing;
                                    if (ping >= 0L) {
                                        range.base = ping;
                                        range.upper = Math.round(ping * (SystemUtils.ValueRange.upperMargin + 1.0F));
                                        range.lower = Math.round(ping * (1.0F - SystemUtils.ValueRange.lowerMargin));
                                        range.span = range.upper - range.lower;
                                    }
                                    updatePingProgress(measuredPing);
                                }
                            }
                        }
                    }
                });
                pingAnimator.setDuration(2800L);
                pingAnimator.setInterpolator(new LinearInterpolator());
                pingAnimator.start();
            }
        }
    }

    /**
     * Removes any pending fill before posting, so two calls within 50 ms start only one animation.
     */
    final void scheduleProgressAnimation() {
        if (SystemUtils.isFragmentActive(this)) {
            handler.removeCallbacks(progressRunnable);
            handler.postDelayed(progressRunnable, 50L);
        }
    }

    /**
     * Reads the trimmed download speed, clamps negatives to 0, scales the circle against the
     * awesome threshold and colours the circle, label, meteor and bar by the download rating.
     * currentTest must not be null, because it is read outside the try block.
     */
    final void updateDownloadProgress() {
        if (!SystemUtils.isFragmentActive(this)) {
            return;
        }

        // timeStale is set to true on the first update for a result; nothing in this class sets it
        // back.
        if (!currentTest.timeStale) {
            currentTest.timeStale = true;
            new StringBuilder("speed: ").append(currentTest.downloadSpeedTrimmed());
        }

        try {
            long currentSpeed = currentTest.downloadSpeedTrimmed();
            if (currentSpeed < 0) {
                currentSpeed = 0;
            }
            SystemUtils.updateSpeedCircle(Application.getAppContext(), downloadCircle, awesomeDownloadThreshold, currentSpeed);

            performanceRating = performanceCalculator.ratingFor(currentSpeed, PerformanceRequirement.Metric.DOWNLOAD);
            performanceColor = ThemeColors.INSTANCE.rateColor(performanceRating);
            downloadCircle.animateToColor(performanceColor, 100);
            PerformanceRating downloadPerformance = performanceCalculator.ratingFor(currentSpeed, PerformanceRequirement.Metric.DOWNLOAD);
            downloadLabel.setPerformance(downloadPerformance);
            downloadMeteor.animateToColor(performanceColor);

            // A 900 ms colour change roughly matches the 1034 ms polling interval, so the bar's
            // colour moves smoothly between updates.
            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateToColor(performanceColor);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Same flow as the download update, applied to the untrimmed upload speed. Only
     * NotFoundException and NullPointerException are caught here; other exceptions reach the
     * caller.
     */
    final void updateUploadProgress() {
        if (!SystemUtils.isFragmentActive(this)) {
            return;
        }

        if (!currentTest.speedStale) {
            currentTest.speedStale = true;
        }
        try {
            long currentSpeed = currentTest.uploadSpeed();
            if (currentSpeed < 0) {
                currentSpeed = 0;
            }

            SystemUtils.updateSpeedCircle(Application.getAppContext(), uploadCircle, awesomeUploadThreshold, currentSpeed);
            performanceRating = performanceCalculator.ratingFor(currentSpeed, PerformanceRequirement.Metric.UPLOAD);
            performanceColor = ThemeColors.INSTANCE.rateColor(performanceRating);
            uploadCircle.animateToColor(performanceColor, 100);
            PerformanceRating uploadPerformance = performanceCalculator.ratingFor(currentSpeed, PerformanceRequirement.Metric.UPLOAD);
            uploadLabel.setPerformance(uploadPerformance);
            uploadMeteor.animateToColor(performanceColor);
            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateToColor(performanceColor);
        } catch (Resources.NotFoundException e) {
            ErrorLogger.logException(e);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }

    }

    /**
     * Also receives the -1 shown when no range is set. Colour changes last 30 ms, so they keep up
     * with the roughly 93 ms steps of the ping animation.
     */
    private void updatePingProgress(int currentValue) {
        if (!SystemUtils.isFragmentActive(this))
            return;

        try {
            pingCircle.animateToValue((float) currentValue);
            pingCircle.setColorChangeAnimationTime(30);
            performanceRating = performanceCalculator.ratingFor(currentValue, PerformanceRequirement.Metric.LATENCY);
            performanceColor = ThemeColors.INSTANCE.rateColor(performanceRating);
            pingCircle.animateToColor(performanceColor);
            PerformanceRating pingPerformance = performanceCalculator.ratingFor(currentValue, PerformanceRequirement.Metric.LATENCY);
            pingLabel.setPerformance(pingPerformance);
            pingMeteor.setColorAnimationTime(30);
            pingMeteor.animateToColor(performanceColor);
            progressBar.setColorChangeAnimationDuration(30);
            // The tint goes on the indeterminate drawable, because the bar is indeterminate for
            // the whole ping stage.
            progressBar.getIndeterminateDrawable().setColorFilter(performanceColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Resources.NotFoundException e) {
            ErrorLogger.logException(e);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }
    }

    public final void startTest() {
        //Check that data usage monster dialog needs to be shown
        if (!dataUsageDialogShown && !AppPreferences.getInstance().getFlag("pref_monster_dialog_data_usage")) {
            // The dialog appears when its preference flag is unset, at least 5 tests are stored
            // from the last hour and the network is active. It returns without testing, so the
            // user must press start again.
            SpeedDatabase.getInstance();
            if (SpeedDatabase.getSince(TimeUtils.TimePeriod.HOUR).size() >= 5 &&
                    SystemUtils.isNetworkActive(getContext())) {
                dataUsageDialogShown = true;

                dialog = MonsterDialog.getInstance();

                DataUsageDialog dataUsageDialog = new DataUsageDialog();
                final View dialogView = dataUsageDialog.view;
                final CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.cbDontShowAgain);

                dialog.setPrimaryButton(getResources().getString(R.string.got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                "Monster dialog data usage", "Got it", -1L);

                        // Both buttons store the "don't show again" choice only when the box is
                        // ticked; "Check usage" also opens the data usage settings.
                        if (dontShowAgain.isChecked()) {
                            AppPreferences.getInstance().setFlag("pref_monster_dialog_data_usage");
                        }

                        dialog.dismiss();
                    }
                });

                dialog.setSecondaryButton(getString(R.string.data_usage_button_secondary), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                "Monster dialog data usage", "Check usage", -1L);

                        if (dontShowAgain.isChecked()) {
                            AppPreferences.getInstance().setFlag("pref_monster_dialog_data_usage");
                        }

                        dialog.dismiss();
                        SystemUtils.openDataUsageSettings(getContext());
                    }
                });

                dialog.showExtension(getString(R.string.data_usage_title), getString(R.string.data_usage_explanation), dialogView);

                return;
            }
        }

        // Tips are hidden 300 ms after the start; closeCard and JUST_COMPLETED resume them.
        final MonsterManager manager = MonsterManager.getInstance();
        if (manager != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    manager.hideTips();
                }
            }, 300L);
        }

        // The screen is kept on until closeCard or JUST_COMPLETED clears the flag.
        setMainUiEnabled(false);
        setKeepScreenOn(true);

        startAgainButton.setEnabled(false);
        startAgainButton.setClickable(false);
        // On the first run the start button and intro circles are hidden, and the card slides up
        // over 800 ms, which matches the delay before the test runs.
        if (isFirstRun) {
            isFirstRun = false;
            startTestButton.setVisibility(View.GONE);

            introPingCircle.setAlpha(0f);
            introDownloadCircle.setAlpha(0f);
            introUploadCircle.setAlpha(0f);

            cardLayout.setVisibility(View.VISIBLE);
            cardLayout.animate()
                    .translationY(0)
                    .setDuration(800L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    }).start();

        } else {
            //Slide the previous results out of view
            ViewSlider slider = new ViewSlider(getContext());

            AccelerateDecelerateInterpolator aaInterpolator = new AccelerateDecelerateInterpolator();
            DecelerateInterpolator dInterpolator = new DecelerateInterpolator();

            //Slide circles out to the right of the screen
            slider.slideTo(pingCircle,  viewWidth, pingCircle.getY(), 20, 100, null, aaInterpolator);
            // Later runs slide the old circles, list and refresh row off to the right and slide
            // and fade the header and buttons away. This finishes within the 800 ms delay below.
            slider.slideTo(uploadCircle, viewWidth + uploadCircle.getX(), uploadCircle.getY(), 120, 200, null, aaInterpolator);
            slider.slideTo(downloadCircle, viewWidth - 10, downloadCircle.getY(), 220, 300, null, dInterpolator);

            //Slide out recyclerview
            slider.slideTo(recyclerView, viewWidth + recyclerView.getX(), recyclerView.getY(), 20, 500, null, aaInterpolator);

            //Then slide out Refresh list item
            slider.slideTo(refreshLayout, viewWidth + refreshLayout.getX(), refreshLayout.getY(), 20, 500, null, aaInterpolator);

            //Move header and buttons
            slider.slideTo(headerText, 150f, headerText.getY(), 20, 360, null, dInterpolator);
            slider.slideTo(addMoreButton, viewWidth - addMoreButton.getWidth() / 2, addMoreButton.getY(), 20, 360, null, dInterpolator);
            slider.slideTo(connectionNameText, 150f, connectionNameText.getY(), 20, 360, null, dInterpolator);
            slider.slideTo(startAgainButton, viewWidth - startAgainButton.getWidth() / 2, startAgainButton.getY(), 20, 360, null, dInterpolator);

            //Fade out header and buttons
            fadeView(headerText, 0, 360, 20);
            fadeView(addMoreButton, 0, 360, 20);
            fadeView(headerLayout, 0, 360, 20);
            fadeView(connectionNameText, 0, 360, 20);
            fadeView(startAgainButton, 0, 360, 20);

            //...except the RecyclerView, which fades to 20%
            fadeView(recyclerView, 0.2f, 500, 20);
        }


        // runSpeedTest starts measuring, and setupThresholds must set maximums before any value is
        // drawn. resetUi then positions everything, and startPingAnimation fades ping in over the
        // reset layout.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                runSpeedTest();
                setupThresholds();
                resetUi();
                startPingAnimation();
                // The close button is there while the test runs; closeCard and JUST_COMPLETED hide it.
                closeCardButton.setEnabled(true);
                fadeView(closeCardButton, 1f, 300, 0);
            }
        }, 800L);
    }

    /**
     * Drops a result circle toward the anchor view, but never above the bottom of the result
     * header. For example, a header of 300, anchor height 200, anchor Y 0 and circle height 240
     * give 300 + 100 - 0 - 60 = 340. An anchor Y of 350 gives -10, which is raised to 300.
     */
    private void animateCircleDown(Circle circle, int startDelay) {
        ViewSlider slider = new ViewSlider(getContext());

        float endY = resultHeaderLayout.getHeight() + positionAnchorView.getHeight() / 2f - positionAnchorView.getY() - circle.getHeight() / 4f;

        if (endY < resultHeaderLayout.getHeight())
            endY = resultHeaderLayout.getHeight();

        slider.slideTo(circle, circle.getX(), endY, startDelay, 600);
    }

    /**
     * Centres the circle horizontally and places it above its label with one and a half bottom
     * margins of space. For example, 1200 - 200 - 60 - 60 = 880 for a 1200 px card, a 200 px
     * circle, a 60 px label and a 40 px margin. The label's rating is reset to POOR.
     */
    private void resetCircle(Circle circle, CircularTextView label) {
        circle.setValue(0f);
        circle.setAlpha(0f);
        circle.setX(viewWidth / 2 - circle.getWidth() / 2);
        circle.setY(viewHeight - circle.getHeight() - label.getHeight() - marginBottom * 1.5f);
        circle.setColor(themeColor);

        label.setAlpha(0);
        label.setX(viewWidth / 2 - label.getWidth() / 2);
        label.setPerformance(PerformanceRating.POOR);
    }

    /**
     * Hidden, repainted in the theme colour, and restarted by stopping and then starting its
     * motion, so each stage's meteor fades in already moving.
     */
    private void resetMeteor(Meteor meteor) {
        meteor.setAlpha(0);
        meteor.setColor(themeColor);
        meteor.setGradientColor(themeColor);
        meteor.setValue(1);
        meteor.stopMoving();
        meteor.startMoving();
    }

    /**
     * Returns the card to its pre-test layout and does nothing when the fragment is inactive. Each
     * meteor is parked where its stage brings it in: ping at the right edge a third of the way
     * down, download 300 px above the top and upload at the bottom.
     */
    final void resetUi() {
        if (!SystemUtils.isFragmentActive(this)) {
            return;
        }

        setActionBarTitle(getString(R.string.app_name));
        resetCircle(pingCircle, pingLabel);
        resetCircle(downloadCircle, downloadLabel);
        resetCircle(uploadCircle, uploadLabel);

        resetMeteor(pingMeteor);
        pingMeteor.setX(viewWidth);
        pingMeteor.setY(viewHeight / 3);

        resetMeteor(downloadMeteor);
        downloadMeteor.setY(-300f);
        resetMeteor(uploadMeteor);
        uploadMeteor.setY(viewHeight - uploadMeteor.getHeight());

        //Reset linear progressbar to zero
        progressBar.setProgress(0);
        progressBar.setAlpha(0f);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setColor(themeColor);

        resultHeaderLayout.setAlpha(0f);
        int margin = SystemUtils.dpToPixels(getContext(), 20);
        int side = margin;
        // Right-to-left layouts align the text to the right. For example, a 1080 px header, a 400
        // px text and a 60 px margin give 1080 - 400 - 60 = 620.
        if (isRtl) {
            side = resultHeaderLayout.getWidth() - connectionNameText.getWidth() - margin;
        }
        connectionNameText.setX(side);
        connectionNameText.setAlpha(1f);

        float rightMargin = isRtl ? buttonRightMargin : -buttonRightMargin;
        startAgainButton.setTranslationX(rightMargin);
        startAgainButton.setAlpha(1f);
        startAgainButton.setEnabled(false);
        startAgainButton.setClickable(false);

        // The header and the list go back one card width to the right, ready for JUST_COMPLETED to
        // slide them in.
        headerLayout.setAlpha(0f);
        headerLayout.setX(viewWidth);
        recyclerView.setAlpha(0f);
        recyclerView.setX(viewWidth);

        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setTranslationX(0f);

        int headerSide = margin;
        if (isRtl) {
            headerSide = resultHeaderLayout.getWidth() - headerText.getWidth() - margin;
        }
        headerText.setX(headerSide);
        headerText.setAlpha(1f);

        addMoreButton.setTranslationX(rightMargin);
        addMoreButton.setAlpha(1f);
    }

    /**
     * Asks MonsterManager for a dialog slot and, when granted, configures the shared dialog
     * anchored to the start button, whose tag holds the text. Both buttons set the run-speedtest
     * flag so the tip is not shown again, and Skip also turns tips off.
     */
    public final void showRunTestTip(final boolean hideSkipButton) {
        if (SystemUtils.isFragmentActive(this)) {
            MonsterManager.getInstance().requestDialog(new DialogCallback() {
                @Override
                public final void onComplete() {
                    dialog = MonsterDialog.getInstance();
                    dialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            dialog.dismiss();
                            AppPreferences.getInstance();
                            AppPreferences.setFlag("pref_monster_dialog_run_speedtest");
                        }
                    });
                    if (!hideSkipButton) {
                        dialog.setSecondaryButton(getString(R.string.skip), new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                AppPreferences.getInstance();
                                AppPreferences.setFlag("pref_monster_dialog_run_speedtest");
                                AppPreferences.getInstance();
                                AppPreferences.disableTips();
                                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                        "Monster auto tips turned off", "Start test dialog", -1L);
                                dialog.dismiss();
                            }
                        });
                    }
                    dialog.showForAnchor(startTestButton);
                }
            });
        }
    }

    /**
     * Asks for a slot and lays the dialog out by hand over the results list, with a
     * PerformanceDialog view added as an extension. It is shown only when the list is fully
     * opaque, the dialog host and the monster are enabled and a bottom triangle exists. Got it
     * sets the apps flag and turns tips off if they are on.
     */
    public final void showAppsTip() {
        if (SystemUtils.isFragmentActive(this)) {
            MonsterManager.getInstance().requestDialog(new DialogCallback() {
                @Override
                public final void onComplete() {
                    dialog = MonsterDialog.getInstance();
                    dialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            dialog.dismiss();
                            AppPreferences.getInstance();
                            AppPreferences.setFlag("pref_monster_dialog_apps");
                            AppPreferences.getInstance();
                            if (AppPreferences.shouldShowTips()) {
                                AppPreferences.getInstance();
                                AppPreferences.disableTips();
                            }
                        }
                    });
                    if (recyclerView != null && recyclerView.getAlpha() == 1.0F) {
                        recyclerView.setTag(new DialogText(getString(R.string.monster_dialog_app_performance_title),
                                getString(R.string.monster_dialog_app_performance_message)));
                        MonsterDialog tipDialog = dialog;
                        View anchor = recyclerView;
                        View[] extensions = {new PerformanceDialog().view};
                        //Show the dialog anchored to the list, with the performance view as extension
                        if (tipDialog.host.enabled && anchor != null) {
                            AppPreferences.getInstance();
                            if (AppPreferences.isMonsterEnabled() && tipDialog.bottomTriangle != null) {
                                // Old extensions are cleared before the new view is added, so the
                                // shared dialog does not pile up views from earlier tips.
                                tipDialog.clearExtensions();
                                tipDialog.extensionLayout = (LinearLayout) tipDialog.root.findViewById(R.id.layoutExtension);
                                for (int i = 0; i < extensions.length; i++) {
                                    if (extensions[i] != null) {
                                        tipDialog.extensionViews.add(extensions[i]);
                                        tipDialog.extensionLayout.addView(extensions[i]);
                                    }
                                }
                                Object tag = anchor.getTag();
                                if (tag != null && tag instanceof DialogText) {
                                    tipDialog.bottomTriangle.setVisibility(View.VISIBLE);
                                    tipDialog.anchorView = anchor;
                                    tipDialog.title = ((DialogText) tag).title;
                                    tipDialog.message = ((DialogText) tag).message;
                                    tipDialog.layoutDialog();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void setKeepScreenOn(boolean keepOn) {
        // Does nothing while detached or without a window.
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                if (keepOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    /**
     * Toggles tab clicks, tab colours and the menu button, swiping only when that preference is
     * on, and the drawer's swipe only when menu swiping is on.
     */
    private void setMainUiEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.tabLayout != null) {
                // The tab strip is the TabLayout's first child. Each tab's clickability follows
                // enabled, and the text colours switch between the normal gray and the dimmed test
                // colour.
                LinearLayout tabStrip = (LinearLayout) mainActivity.tabLayout.getChildAt(0);
                if (tabStrip != null) {
                    tabStrip.setEnabled(enabled);
                    for (int i = 0; i < tabStrip.getChildCount(); i++) {
                        View tab = tabStrip.getChildAt(i);
                        if (tab != null) {
                            tab.setClickable(enabled);
                            if (enabled) {
                                mainActivity.tabLayout.setTabTextColors(ContextCompat.getColor(mainActivity, R.color.gray),
                                        ContextCompat.getColor(mainActivity, R.color.white));
                            } else {
                                mainActivity.tabLayout.setTabTextColors(ContextCompat.getColor(mainActivity, R.color.disabled_component_during_speedtest),
                                        ContextCompat.getColor(mainActivity, R.color.white));
                            }
                        }
                    }
                }
            }
            AppPreferences.getInstance();
            if (AppPreferences.isSwipeTabsEnabled()) {
                mainActivity.setPagingEnabled(enabled);
            }
        }
        FragmentActivity currentActivity = getActivity();
        if (currentActivity != null && currentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) currentActivity;
            // The condition is true exactly when menuIconWhite differs from enabled. The menu icon
            // is therefore swapped only on a real change: white when enabled, light blue when
            // locked.
            if (mainActivity.drawerLayout != null && (!mainActivity.menuIconWhite || !enabled) && (mainActivity.menuIconWhite || enabled)) {
                mainActivity.menuIconWhite = enabled;
                mainActivity.drawerToggle.setHomeAsUpIndicator(mainActivity.menuIconWhite ? R.drawable.ic_menu_white_36dp
                        : R.drawable.ic_menu_light_blue_36dp);
            }
            // drawerOpenable is always updated; drawer swipe is toggled only when the swipe-menu
            // preference is on.
            mainActivity.drawerOpenable = enabled;
            AppPreferences.getInstance();
            if (AppPreferences.isSwipeMenuEnabled()) {
                mainActivity.setDrawerSwipeEnabled(enabled);
            }
        }
    }

    /**
     * When the fragment is inactive, this tries once more after 1000 ms without checking again.
     */
    public final void showTips() {
        if (!SystemUtils.isFragmentActive(this)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    showTipForCurrentScreen();
                }
            }, 1000L);
        } else {
            showTipForCurrentScreen();
        }
    }

    /**
     * Chooses the tip from what is on screen. A visible start button gets the run-test tip, and a
     * fully opaque list gets the apps tip, each only while its flag is unset. When tips are turned
     * off, control goes to MonsterManager.showTips instead.
     */
    final void showTipForCurrentScreen() {
        if (startTestButton.getVisibility() == View.VISIBLE) {
            AppPreferences.getInstance();
            if (!AppPreferences.getFlag("pref_monster_dialog_run_speedtest")) {
                AppPreferences.getInstance();
                if (AppPreferences.shouldShowTips()) {
                    showRunTestTip(false);
                } else {
                    MonsterManager.getInstance().showTips();
                }
            }
        } else if (recyclerView != null && recyclerView.getAlpha() == 1.0F) {
            AppPreferences.getInstance();
            if (!AppPreferences.getFlag("pref_monster_dialog_apps")) {
                AppPreferences.getInstance();
                if (AppPreferences.shouldShowTips()) {
                    showAppsTip();
                } else {
                    MonsterManager.getInstance().showTips();
                }
            }
        } else {
            // On any other screen it only sets the shared dialog's primary button to dismiss it,
            // and shows nothing.
            MonsterDialog.getInstance()
                    .setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MonsterDialog.getInstance().dismiss();
                }
            });
        }
    }
}

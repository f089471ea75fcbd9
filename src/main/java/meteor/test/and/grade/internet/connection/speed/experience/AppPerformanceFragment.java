/*
 * Shows how well one app is expected to run on a speed test result, as a card whose label, text
 * colours and tinted background follow the app's overall rating, with a grid holding one rated
 * cell for each of the app's activities. newInstance supplies the result, the app and the app's
 * position in the ranked list. Only that position is kept in the arguments, so after recreation
 * onCreate looks the app up again and onCreateView loads the latest saved result. Grid cells are
 * built in a runnable posted to the grid, so the grid's real width is known, and a one-shot layout
 * listener can then shrink them. The position also goes to the grading activity and into the
 * transition names.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.callbacks.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.ResourceIdCache;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

public final class AppPerformanceFragment extends Fragment {

    public AppConfig app;
    public Button gradeButton;
    public LinearLayout gradeLayout;
    /**
     * Never put in the arguments, so it is null after recreation and onCreateView then loads the
     * latest saved result.
     */
    private TestResult testResult;
    /**
     * Stays -1 until newInstance or onCreate sets it.
     */
    int itemNr = -1;
    /**
     * Set in onCreateView and read later by the posted runnable and the layout listeners, which is
     * why they are fields and not locals.
     */
    int rowCount, columnCount;
    FrameLayout gridViewContainer;

    /**
     * The app and result go straight into fields and are lost if the system recreates the
     * fragment; only itemNr survives, through the arguments.
     */
    public static AppPerformanceFragment newInstance(TestResult testResult, AppConfig app, int itemNr) {
        AppPerformanceFragment f = new AppPerformanceFragment();
        f.testResult = testResult;
        f.app = app;
        f.itemNr = itemNr;
        Bundle arguments = new Bundle();
        arguments.putInt("extra_item_nr", itemNr);
        f.setArguments(arguments);
        return f;
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment finds its app again by its place in the ranked list.
        if (app == null && getArguments() != null) {
            itemNr = getArguments().getInt("extra_item_nr");
            app = AppPerformanceConfig.getRankedStatuses(getContext()).get(itemNr).config;
        }
    }

    // Builds the app performance card with one rated cell per activity of the app
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_performance, container, false);

        // Without a given result the latest saved one is rated, before the card is built.
        if (this.testResult == null) {
            SpeedDatabase.getInstance();
            this.testResult = SpeedDatabase.getLatest();
        }

        // A NullPointerException anywhere while the card is filled is logged and the partly built
        // view is still returned; the transition names and the host callback below still run.
        try {
            this.gradeLayout = (LinearLayout) v.findViewById(R.id.layoutGradeExperience);
            this.gradeButton = (Button) v.findViewById(R.id.btGradeExperience);

            gridViewContainer = (FrameLayout) v.findViewById(R.id.gridViewContainer);

            TextView titleTV = (TextView) v.findViewById(R.id.tvExpected_performance_title);
            TextView nameTV = (TextView) v.findViewById(R.id.tvName);
            TextView performanceTV = (TextView) v.findViewById(R.id.tvExpected_performance_value);

            int colorResId = R.color.circular_text_view_color1;

            nameTV.setText(app.name);

            final PerformanceRating rating = this.app.rateFor(this.testResult);

            // Level 0 is the only one with its own colour (color4); levels 1 to 3 and any unknown
            // level all use color1, and level 3 and unknown levels both read as poor.
            switch (rating.level) {
                case 0:
                    performanceTV.setText(getActivity().getResources().getString(R.string.result_awesome));
                    colorResId = R.color.circular_text_view_color4;
                    break;
                case 1:
                    performanceTV.setText(getActivity().getResources().getString(R.string.result_very_good));
                    colorResId = R.color.circular_text_view_color1;
                    break;
                case 2:
                    performanceTV.setText(getActivity().getResources().getString(R.string.result_good));
                    colorResId = R.color.circular_text_view_color1;
                    break;
                case 3:
                    performanceTV.setText(getActivity().getResources().getString(R.string.result_poor));
                    colorResId = R.color.circular_text_view_color1;
                    break;
                default:
                    colorResId = R.color.circular_text_view_color1;
                    performanceTV.setText(getActivity().getResources().getString(R.string.result_poor));
                    break;
            }

            performanceTV.setTextColor(getResources().getColor(colorResId));
            nameTV.setTextColor(getResources().getColor(colorResId));
            titleTV.setTextColor(getResources().getColor(colorResId));

            int appIconResId = this.app.getIconResId(getActivity());

            ((ImageView) v.findViewById(R.id.ivAppLogo)).setImageResource(appIconResId);

            ((GradientDrawable) v.findViewById(R.id.vPerformance_overview_bg).getBackground()).setColorFilter(ThemeColors.INSTANCE.rateColor(rating), PorterDuff.Mode.SRC_ATOP);

            // When the app or the result is missing, no cells are built and the grade button gets
            // no click listener.
            if (v != null && this.app != null && this.testResult != null) {
                AppConfig appConfig = app;
                TestResult result = testResult;

                // Rate every activity of the app against the test result
                final Map<AppConfig.ActivityConfig, PerformanceRating> ratings;
                if (result == null) {
                    ratings = null;
                } else {
                    // Cells follow this map's key order, which is hash order and not the order of
                    // appConfig.activities; activity configs that are equal keys end up as a
                    // single cell.
                    ratings = new HashMap<AppConfig.ActivityConfig, PerformanceRating>();
                    for (AppConfig.ActivityConfig activityConfig : appConfig.activities) {
                        ratings.put(activityConfig, AppConfig.rateRequirements(activityConfig.requirements, result));
                    }
                }


                final GridLayout activitiesLayout = (GridLayout) v.findViewById(R.id.glActivity_performance);
                activitiesLayout.removeAllViews();
                activitiesLayout.destroyDrawingCache();

                // For example, 1 activity gives 1 column and 1 row, 3 give 2 columns and 2 rows, 5
                // give 2 columns and 3 rows, and 0 give 1 column and 0 rows.
                columnCount = (ratings.keySet().size() > 1) ? 2 : 1;
                rowCount = (ratings.keySet().size() + 1) / 2;

                // Two activities are stacked in a single column
                if (ratings.keySet().size() == 2) {
                    columnCount = 1;
                    rowCount = 2;
                }


                activitiesLayout.setColumnCount(columnCount);
                activitiesLayout.setRowCount(rowCount);

                // Posting defers the work until the grid has been laid out, so getWidth below
                // returns its real width rather than 0.
                activitiesLayout.post(new Runnable() {
                    @Override
                    public void run() {

                        final LayoutInflater inflater = LayoutInflater.from(getActivity());
                        for (AppConfig.ActivityConfig activityConfig : ratings.keySet()) {

                            // Inflated without a parent, so addView gives the cell
                            // GridLayout.LayoutParams. That is why getLayoutParams is only read
                            // after addView, where the cast can succeed.
                            final LinearLayout activityLayout = (LinearLayout) inflater.inflate(R.layout.app_performance_single_activity, null);
                            final CircularTextView performanceTV = (CircularTextView) activityLayout.findViewById(R.id.ctvPerformance);
                            TextView activityTV = (TextView) activityLayout.findViewById(R.id.tvActivity_name);

                            performanceTV.setPerformance(ratings.get(activityConfig));
                            performanceTV.setStyle(true);
                            // The label is the string resource whose name is the lowercased key;
                            // when no such resource is found (id of 0 or less), the raw key is
                            // shown.
                            final int resourceId = ResourceIdCache.getResourceId(activityConfig.key.toLowerCase(), String.class, getActivity());
                            if (resourceId <= 0) {
                                activityTV.setText(activityConfig.key);
                            } else {
                                activityTV.setText(resourceId);
                            }
                            activitiesLayout.addView(activityLayout);
                            final GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) activityLayout.getLayoutParams();
                            // Each cell takes an equal share of the grid width, for example 720 px
                            // across 2 columns gives 360 px per cell.
                            layoutParams.width = activitiesLayout.getWidth() / columnCount;
                            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            layoutParams.bottomMargin = SystemUtils.dpToPixels(getActivity(), 8);
                            layoutParams.topMargin = SystemUtils.dpToPixels(getActivity(), 8);
                            activityLayout.setLayoutParams(layoutParams);
                            activityLayout.invalidate();

                            // Read inside the runnable; if the container still has no height (0),
                            // no shrinking listener is added and the cell keeps its wrap-content
                            // height.
                            final int height = gridViewContainer.getHeight();

                            if (height > 0) {
                                // One listener is added per cell, and each removes itself on its
                                // first call, so each cell is checked once.
                                final ViewTreeObserver vto = gridViewContainer.getViewTreeObserver();
                                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    public void onGlobalLayout() {
                                        gridViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        // Shrink the rows to fit the container when the grid overflows it
                                        if (activityLayout.getHeight() * rowCount + (SystemUtils.dpToPixels(getActivity(), 8) * 2 * rowCount) > height) {
                                            layoutParams.height = height / rowCount;
                                            layoutParams.bottomMargin = 0;
                                            layoutParams.topMargin = 0;
                                            activityLayout.setLayoutParams(layoutParams);
                                            activityLayout.invalidate();
                                        }
                                    }
                                });
                            }

                        }
                    }

                });

                gradeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        final Intent startIntent = new Intent(getActivity(), GradeAppExperienceActivity.class);

                        // The grading activity receives the list position rather than the app
                        // object, the same key that onCreate uses to find the app.
                        startIntent.putExtra("extra_item_nr", itemNr);

                        startActivity(startIntent, null);
                    }
                });
            }

        } catch (NullPointerException e) {
            ErrorLogger.logError("NPE in onCreateView", e);
        }

        // On API 21 and later, the logo and name get transition names made unique by the list
        // position, such as "Icon_3". After this, the host activity is cast to FragmentListener
        // and told about the fragment; a host that does not implement it throws
        // ClassCastException.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            v.findViewById(R.id.ivAppLogo).setTransitionName("Icon_" + this.itemNr);
            v.findViewById(R.id.tvName).setTransitionName("Name_" + this.itemNr);
        }

        ((FragmentListener) getActivity()).onFragment(this);

        return v;
    }
}

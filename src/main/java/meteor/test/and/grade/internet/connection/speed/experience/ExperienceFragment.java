/*
 * Shows one app's experience form and submits the user's answers as an ExperienceReport. A caller
 * builds the fragment through newInstance with an app config and its index, and onCreate recovers
 * the app from that index when the field is empty. onCreateView must run before any listener
 * fires, since it binds every view field and fills both spinners. The four rating toggles act as
 * one exclusive choice: checking one unchecks the others and tints that toggle and the icon strip.
 * Every toggle or spinner change calls updateSubmitState, which gates the send button; a tap on it
 * builds and submits the report, then cross-fades to the thanks layout.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raltatia.datacollection.measurements.Task;
import com.raltatia.datacollection.measurements.TaskTypes.TaskType;
import com.raltatia.datacollection.measurements.data.ExperienceReport;
import com.raltatia.datacollection.measurements.MeasurementSubmitter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UnknownFormatConversionException;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.ResourceIdCache;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

public final class ExperienceFragment extends Fragment {
    /**
     * Strip whose background takes the color of the checked rating, or the card background when a
     * toggle is unchecked.
     */
    LinearLayout iconLayout;
    ToggleButton awesomeToggle;
    ScrollView experienceScroll;
    LinearLayout thanksLayout;
    EditText commentInput;
    Spinner activitySpinner;
    Spinner timeAgoSpinner;
    ToggleButton veryGoodToggle;
    ToggleButton okToggle;
    ToggleButton poorToggle;
    private Button sendButton;
    /**
     * Rank index of the app; stays -1 until newInstance sets it or onCreate reads it from the
     * arguments.
     */
    private int position = -1;
    /**
     * Maps each activity label shown in the spinner back to the key that is submitted; the prompt
     * row maps to SELECT_ACTIVITY. If two activities show the same label, the key put last wins.
     */
    Map<String, String> activityLabels = new HashMap<>();
/**
 * App being rated; set by newInstance, or looked up in onCreate when the fragment is recreated and
 * the field is empty.
 */
meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig app;

/**
 * Sets both values straight on the fields. The position also goes into the argument bundle, so a
 * recreated fragment finds its app again in onCreate, in the order the pager ranks them.
 */
public static ExperienceFragment newInstance(meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig app, int position) {
        ExperienceFragment f = new ExperienceFragment();
        f.app = app;
        f.position = position;
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        f.setArguments(arguments);
        return f;
        }

@Override
public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment rebuilt from its arguments arrives with app null. The lookup then uses the
        // ranked list as it stands at that moment, so the saved index picks whichever app now
        // holds that rank.
        if (app == null && getArguments() != null) {
            position = getArguments().getInt("position");
            app = AppPerformanceConfig.getRankedStatuses(getContext()).get(position).config;
        }
        }

@Override
public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(meteor.test.and.grade.internet.connection.speed.R.layout.fragment_app_experience, container, false);
        try {
            // Locale.US fixes the locale used for formatting the header. A header string with a
            // bad format specifier throws UnknownFormatConversionException, and a null app throws
            // NullPointerException; both are caught below.
            String experienceHeader = String.format(Locale.US,
                getString(meteor.test.and.grade.internet.connection.speed.R.string.grade_experience_header), app.name);
            ((TextView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tvExplanation)).setText(experienceHeader);
            experienceScroll = (ScrollView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.layoutExperience);
            iconLayout = (LinearLayout) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.layoutIconSection);
            thanksLayout = (LinearLayout) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.layoutThanks);
            commentInput = (EditText) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.etCustomComment);
            awesomeToggle = (ToggleButton) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tbAwesome);
            veryGoodToggle = (ToggleButton) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tbVeryGood);
            okToggle = (ToggleButton) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tbOk);
            poorToggle = (ToggleButton) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tbPoor);
            sendButton = (Button) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.btSend);

            // Checking a toggle unchecks the other three, and each one that was checked runs its
            // own else branch, which resets iconLayout to the card background. That is why
            // iconLayout gets its rating color last, after the setChecked(false) calls. Example:
            // with Awesome checked, tapping Poor tints Poor, then Awesome's listener resets the
            // strip, then Poor's branch paints it the poor color.
            awesomeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // mutate gives this toggle its own drawable state, so the color filter
                        // does not spread to other views that share the same background drawable.
                        Drawable background = awesomeToggle.getBackground().mutate();
                        background.setColorFilter(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_awesome), PorterDuff.Mode.SRC_ATOP);
                        awesomeToggle.setTextColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_awesome_text));
                        veryGoodToggle.setChecked(false);
                        okToggle.setChecked(false);
                        poorToggle.setChecked(false);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_awesome));
                    } else {
                        // Setting a fresh background resource discards the mutated, filtered
                        // drawable, so the next check starts from an untinted selector.
                        awesomeToggle.setBackgroundColor(0);
                        awesomeToggle.setTextColor(getContext().getResources().getColor(R.color.white));
                        awesomeToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.settings_card_background));
                    }
                    // Runs on both check and uncheck, so unchecking the only checked toggle
                    // disables sending again.
                    updateSubmitState();
                }
            });

            // Same pattern as the Awesome toggle, using the very-good theme colors.
            veryGoodToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Drawable background = veryGoodToggle.getBackground().mutate();
                        background.setColorFilter(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_very_good), PorterDuff.Mode.SRC_ATOP);
                        veryGoodToggle.setTextColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_very_good_text));
                        awesomeToggle.setChecked(false);
                        okToggle.setChecked(false);
                        poorToggle.setChecked(false);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_very_good));
                    } else {
                        veryGoodToggle.setBackgroundColor(0);
                        veryGoodToggle.setTextColor(getContext().getResources().getColor(R.color.white));
                        veryGoodToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.settings_card_background));
                    }
                    updateSubmitState();
                }
            });

            // Same pattern, except that when unchecked its text takes circular_text_view_color2
            // instead of white.
            okToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Drawable background = okToggle.getBackground().mutate();
                        background.setColorFilter(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_ok), PorterDuff.Mode.SRC_ATOP);
                        okToggle.setTextColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_ok_text));
                        awesomeToggle.setChecked(false);
                        veryGoodToggle.setChecked(false);
                        poorToggle.setChecked(false);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_ok));
                    } else {
                        okToggle.setBackgroundColor(0);
                        okToggle.setTextColor(getContext().getResources().getColor(R.color.circular_text_view_color2));
                        okToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.settings_card_background));
                    }
                    updateSubmitState();
                }
            });

            // Same pattern, using the poor theme colors.
            poorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Drawable background = poorToggle.getBackground().mutate();
                        background.setColorFilter(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_poor), PorterDuff.Mode.SRC_ATOP);
                        poorToggle.setTextColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_poor_text));
                        awesomeToggle.setChecked(false);
                        veryGoodToggle.setChecked(false);
                        okToggle.setChecked(false);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.speed_poor));
                    } else {
                        poorToggle.setBackgroundColor(0);
                        poorToggle.setTextColor(getContext().getResources().getColor(R.color.white));
                        poorToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                        iconLayout.setBackgroundColor(ThemeColors.resolveThemeColor(getContext(), R.attr.settings_card_background));
                    }
                    updateSubmitState();
                }
            });

            // The report is submitted before the thanks animation starts; the form is only faded
            // out, not reset.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendExperienceReport();
                    showThanks();
                }
            });

            commentInput = (EditText) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.etCustomComment);

            int logoId = app.getIconResId(getContext());
            ImageView logoView = (ImageView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.ivAppLogo);
            logoView.setImageResource(logoId);

            activitySpinner = (Spinner) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.spinnerActivities);
            // One extra slot holds the prompt at index 0, so activity i of the config sits at
            // index i + 1.
            String[] items = new String[app.activities.size() + 1];
            items[0] = getString(meteor.test.and.grade.internet.connection.speed.R.string.grade_experience_select_activity);
            activityLabels.put(items[0], "SELECT_ACTIVITY");
            for (int i = 0; i < app.activities.size(); i++) {
                String rawActivityName = app.activities.get(i).key;
                // Looks up a string resource named after the lowercased key. If none is found (an
                // id of 0 or less), the raw key is shown. Example: the key Video_Call looks for
                // video_call and, without it, shows Video_Call as is.
                int resId = ResourceIdCache.getResourceId(rawActivityName.toLowerCase(), String.class, getContext());
                if (resId <= 0)
                    items[i + 1] = app.activities.get(i).key;
                else
                    items[i + 1] = getString(resId);
                activityLabels.put(items[i + 1], rawActivityName);
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), meteor.test.and.grade.internet.connection.speed.R.layout.spinner_item, items);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            activitySpinner.setAdapter(spinnerArrayAdapter);

            timeAgoSpinner = (Spinner) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.spinnerTimeAgo);
            // Entries come straight from the time_ago_experience array. sendExperienceReport maps
            // their positions to numbers, so the array order must match that switch.
            String[] timeAgoStrings = getResources().getStringArray(meteor.test.and.grade.internet.connection.speed.R.array.time_ago_experience);
            ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(getContext(), meteor.test.and.grade.internet.connection.speed.R.layout.spinner_item, timeAgoStrings);
            spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeAgoSpinner.setAdapter(spinnerArrayAdapter2);

            activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // These two lines enable the button, but the updateSubmitState call right
                    // after overrides them either way.
                    sendButton.setEnabled(true);
                    sendButton.setAlpha(1f);
                    updateSubmitState();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            timeAgoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateSubmitState();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Sets the button's starting state before any selection or toggle listener fires.
            updateSubmitState();

        } catch (NullPointerException | UnknownFormatConversionException e) {
            // Errors are logged, not rethrown. The view is still returned, possibly with some
            // fields and listeners left unset.
            ErrorLogger.logError("Exception in onCreateView", e);
        }
        return rootView;
    }

    /**
     * Reads the current form state into an ExperienceReport and submits it. It relies on
     * onCreateView having bound every view and the app.
     */
    private void sendExperienceReport() {
        String appId = app.packageName;
        // The lookup uses the trimmed label, while keys were stored as displayed. A label matches
        // only if it has no leading or trailing spaces; otherwise the trimmed display text itself
        // is sent as the activity.
        String activity = activitySpinner.getSelectedItem().toString().trim();
        if (activityLabels.containsKey(activity)) {
            activity = activityLabels.get(activity);
        }
        // The checked rating button's tag holds the rating value
        String rating = "";
        // Checks in a fixed order and takes the first checked toggle. If none is checked, rating
        // stays empty.
        if (awesomeToggle.isChecked()) {
            rating = awesomeToggle.getTag().toString();
        } else if (veryGoodToggle.isChecked()) {
            rating = veryGoodToggle.getTag().toString();
        } else if (okToggle.isChecked()) {
            rating = okToggle.getTag().toString();
        } else if (poorToggle.isChecked()) {
            rating = poorToggle.getTag().toString();
        }
        int timeAgo = 0;
        // ArrayAdapter item ids equal positions, so this maps spinner positions 0 to 4 to 60, 300,
        // 600, 900 and 1200. Example: the third entry, position 2, gives 600. Any other position
        // leaves 0. Position 0 also keeps the send button disabled in updateSubmitState.
        switch ((int) timeAgoSpinner.getSelectedItemId()) {
            case 0:
                timeAgo = 60;
                break;
            case 1:
                timeAgo = 300;
                break;
            case 2:
                timeAgo = 600;
                break;
            case 3:
                timeAgo = 900;
                break;
            case 4:
                timeAgo = 1200;
                break;
            default:
                break;
        }
        ExperienceReport report = new ExperienceReport();
        // Builder is an inner class of ExperienceReport, so it has to be created on a report
        // instance.
        ExperienceReport.Builder builder = report.new Builder();
        builder.appId = appId;
        builder.activity = activity;
        builder.timeAgo = timeAgo;
        builder.rating = rating;
        // The emptiness test runs before trimming, so a whitespace-only comment is sent as an
        // empty string. An empty field leaves builder.comment unset.
        if (commentInput != null && !commentInput.getText().toString().isEmpty()) {
            builder.comment = commentInput.getText().toString().trim();
        }
        if (builder.appId != null && !builder.appId.isEmpty() && builder.activity != null && !builder.activity.isEmpty() && builder.timeAgo > 0 && builder.rating != null) {
            builder.rating.isEmpty();
        }
        // Copies the builder's values into the report
        report.appId = builder.appId;
        report.activity = builder.activity;
        report.timeAgo = builder.timeAgo;
        report.rating = builder.rating;
        report.comment = builder.comment;
        Task config = new Task("meteor-qoe", TaskType.CORE_X_REPORT, null, true);
        new MeasurementSubmitter(report).submit(config);
    }

    private void showThanks() {
        // Alpha goes to 0 before the layout becomes visible, so it does not flash at full opacity
        // before fading in. Both views fade over the same 350 ms, which gives a cross-fade. The
        // scroll view's visibility is left unchanged; it only becomes transparent.
        thanksLayout.setAlpha(0.0F);
        thanksLayout.setVisibility(View.VISIBLE);
        experienceScroll.animate().alpha(0.0F).setDuration(350L).start();
        thanksLayout.animate().alpha(1.0F).setDuration(350L).start();
    }

    void updateSubmitState() {
        // Sending is allowed only when both spinners are off position 0 and at least one rating
        // toggle is checked; position 0 of the activity spinner is the prompt row. Otherwise the
        // button is disabled and dimmed to half opacity.
        if (activitySpinner.getSelectedItemPosition() != 0 &&
                timeAgoSpinner.getSelectedItemPosition() != 0 &&
                (awesomeToggle.isChecked() || veryGoodToggle.isChecked() || okToggle.isChecked() || poorToggle.isChecked())
                ) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1f);
        } else {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.5f);
        }
    }
}

/*
 * Shows one stored speed test in detail. onCreate reads an int id from the intent, loads the
 * TestResult from SpeedDatabase and wraps it in a NetworkSpeedPoller. From that model it fills the
 * speed circles, the data-used labels, the location and IP fields, and one row per app rating;
 * when the ratings are missing it builds them and saves them to the database first. The test name
 * switches between a read-only label and an editor, from the menu or the keyboard's Done action,
 * and is saved when editing ends. onResume creates a MapManager and asks for the map, onMapReady
 * sets up and centres the map, and onStop clears the manager.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.map.MapManager;
import meteor.test.and.grade.internet.connection.speed.results.NetworkSpeedPoller;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.results.requirements.RequirementSet;
import meteor.test.and.grade.internet.connection.speed.share.ScreenshotSharer;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.LayoutUtils;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDetailsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Static, so it is shared by every instance. onCreate sets it to the AWESOME requirement's
     * minDownload divided by 1000.
     */
    private static float maxDownloadSpeed;
    private static float maxUploadSpeed;
    /**
     * Stays null when the intent carries no id. onMapReady and toggleNameEditing read it.
     */
    TestResult speedTestResult;
    private TextView timeAgoView;
    private EditText nameEdit;
    private TextView nameView;
    private CircularTextView performanceView;
    private LinearLayout historyLayout;
    private LinearLayout circlesRowLayout;
    private LinearLayout appRowLayout;
    /**
     * Null when no id was passed, and then the whole populate block in onCreate is skipped. Its
     * enabled flag decides whether the editor or the label is visible.
     */
    private NetworkSpeedPoller resultDisplayModel;
    private CircularTextView downloadPerformanceView;
    private Circle downloadCircle;
    private CircularTextView uploadPerformanceView;
    private Circle uploadCircle;
    private CircularTextView pingPerformanceView;
    private Circle pingCircle;
    private TextView downloadDataUsedView;
    private TextView uploadDataUsedView;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView externalIpView;
    private TextView internalIpView;
    /**
     * Created in onResume and set back to null in onStop. Both onMapReady and the rename listener
     * read it.
     */
    MapManager mapController;
    private MapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_details);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        try
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        catch (final NullPointerException e)
        {
            ErrorLogger.logException(e);
        }
        actionBar.show();
        actionBar.setTitle(R.string.speed_test_details);

        // The toolbar's up arrow simply finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootTestDetails);
        RelativeLayout historyHeader = (RelativeLayout) rootLayout.findViewById(R.id.layoutHistoryRowHeader);
        historyHeader.setClickable(false);

        circlesRowLayout = (LinearLayout) rootLayout.findViewById(R.id.layoutCirclesRow);
        appRowLayout = (LinearLayout) rootLayout.findViewById(R.id.layoutAppRow);

        nameEdit = (EditText) rootLayout.findViewById(R.id.etName);
        nameView = (TextView) rootLayout.findViewById(R.id.tvName);
        timeAgoView = (TextView) rootLayout.findViewById(R.id.tvTimeAgo);

        performanceView = (CircularTextView) rootLayout.findViewById(R.id.ctvPerformance);
        historyLayout = (LinearLayout) rootLayout.findViewById(R.id.layoutHistoryTestDetails);

        downloadPerformanceView = (CircularTextView) rootLayout.findViewById(R.id.ctvDownload);
        downloadCircle = (Circle) rootLayout.findViewById(R.id.cDownload);

        uploadPerformanceView = (CircularTextView) rootLayout.findViewById(R.id.ctvUpload);
        uploadCircle = (Circle) rootLayout.findViewById(R.id.cUpload);

        pingPerformanceView = (CircularTextView) rootLayout.findViewById(R.id.ctvPing);
        pingCircle = (Circle) rootLayout.findViewById(R.id.cPing);

        downloadDataUsedView = (TextView) rootLayout.findViewById(R.id.tvDownloadDataUsed);
        uploadDataUsedView = (TextView) rootLayout.findViewById(R.id.tvUploadDataUsed);
        latitudeView = (TextView) rootLayout.findViewById(R.id.tvLatitude);
        longitudeView = (TextView) rootLayout.findViewById(R.id.tvLongitude);
        internalIpView = (TextView) rootLayout.findViewById(R.id.tvInternalIp);
        externalIpView = (TextView) rootLayout.findViewById(R.id.tvExternalIp);

        // The editor and the label get the same gravity: centred vertically and aligned to the
        // start side, which is right in an RTL layout and left otherwise. This keeps the text in
        // place when the two are swapped.
        int gravity = Gravity.CENTER_VERTICAL;
        boolean layoutRtl = LayoutUtils.isRtlLayout(Application.getAppContext());
        gravity = gravity | (layoutRtl ? Gravity.RIGHT : Gravity.LEFT);
        nameEdit.setGravity(gravity);
        nameView.setGravity(gravity);

        RequirementSet requirementSet = AppPerformanceConfig.getRequirementSet(Application.getAppContext());
        // The ping circle spans the gap between the POOR and AWESOME latency limits. For example,
        // limits of 300 and 50 give a max value of 250 and an awesome value of 50. The int casts
        // truncate any fraction.
        int poorLimit = (int) requirementSet.getRequirement(PerformanceRating.POOR).maxLatency;
        int perfectLimit = (int) requirementSet.getRequirement(PerformanceRating.AWESOME).maxLatency;
        pingCircle.setMaxValue(poorLimit - perfectLimit);
        pingCircle.setMaxAwesomePingValue(perfectLimit);


        // Each speed circle's maximum is the AWESOME threshold divided by 1000f, so a minDownload
        // of 20000 gives 20.0.
        maxDownloadSpeed = requirementSet.getRequirement(PerformanceRating.AWESOME).minDownload / 1000f;
        downloadCircle.setMaxValue(maxDownloadSpeed);
        maxUploadSpeed = requirementSet.getRequirement(PerformanceRating.AWESOME).minUpload / 1000f;
        uploadCircle.setMaxValue(maxUploadSpeed);

        // Load data for this test
        int testId = getIntent().getIntExtra("SPEEDTEST_ID", -1);
        // -1 is the default used when the extra is absent. In that case nothing is loaded and the
        // views keep their layout defaults.
        if (testId != -1) {
            // getInstance is called before the static getById, and its return value is not used.
            SpeedDatabase.getInstance();
            speedTestResult = SpeedDatabase.getById(testId);
            resultDisplayModel = new NetworkSpeedPoller(speedTestResult);
        }

        if (resultDisplayModel != null) {
            nameEdit.setText(resultDisplayModel.result.getDisplayName());
            nameView.setText(resultDisplayModel.result.getDisplayName());
            timeAgoView.setText(resultDisplayModel.timeAgoText);
            performanceView.setPerformance(resultDisplayModel.rating);
            historyLayout.setVisibility(View.VISIBLE);

            nameEdit.setVisibility(resultDisplayModel.enabled ? View.VISIBLE : View.GONE);


            nameView.setVisibility(resultDisplayModel.enabled ? View.GONE : View.VISIBLE);

            //These start at zero and are then updated to the actual values.
            downloadCircle.setValue(0f);
            uploadCircle.setValue(0f);
            SystemUtils.updateSpeedCircle(Application.getAppContext(), downloadCircle, maxDownloadSpeed, speedTestResult.downloadSpeed);
            downloadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.download));
            downloadCircle.setColor(resultDisplayModel.downloadColor);
            downloadPerformanceView.setPerformance(resultDisplayModel.downloadLevel);

            SystemUtils.updateSpeedCircle(Application.getAppContext(), uploadCircle, maxUploadSpeed, speedTestResult.uploadSpeed);
            uploadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.upload));
            uploadCircle.setColor(resultDisplayModel.uploadColor);
            uploadPerformanceView.setPerformance(resultDisplayModel.uploadLevel);


            pingCircle.setLabel(Application.getAppContext().getResources().getString(R.string.ping));
            pingCircle.setColor(resultDisplayModel.latencyColor);
            // The ping circle is drawn in only two states: at its max value when latency is rated
            // AWESOME, and at its min value otherwise. The actual median latency is passed
            // separately just below.
            if (resultDisplayModel.latencyLevel == PerformanceRating.AWESOME) {
                pingCircle.setValue(pingCircle.getMaxValue());
            } else {
                pingCircle.setValue(pingCircle.getMinValue());
            }
            pingCircle.setMedianLatency(resultDisplayModel.result.medianLatency);
            pingPerformanceView.setPerformance(resultDisplayModel.latencyLevel);


            // Kilobytes are divided by 1000 and shown with two decimals, so 1500 becomes "1.50".
            // String.format uses the default locale, so the decimal separator may be a comma.
            String downloadDataUsed = String.format("%.02f", (float) resultDisplayModel.result.getDownloadKBytes() / 1000);
            //Used Mbytes are shown rounded to two decimals after the point.

            String downloadDataUsedLabel = Application.getAppContext().getResources().getString(R.string.mb);
            downloadDataUsedView.setText(downloadDataUsed + " " + downloadDataUsedLabel);

            // Upload data is derived from the upload speed as speed times 10 divided by 8, then
            // rounded. For example, 4000 gives 5000, which is shown as "5.00".
            float uploadBytesUsed = Math.round(resultDisplayModel.result.uploadSpeed * 10L / 8.0F);
            //Used MBytes are shown rounded to two decimals after the point.
            String uploadDataUsed = String.format("%.02f", uploadBytesUsed / 1000);
            String uploadDataUsedLabel = Application.getAppContext().getResources().getString(R.string.mb);
            uploadDataUsedView.setText(uploadDataUsed + " " + uploadDataUsedLabel);
            // Concatenating with an empty string turns the double into text, so a missing location
            // shows as "0.0".
            latitudeView.setText(resultDisplayModel.result.latitude + "");
            longitudeView.setText(resultDisplayModel.result.longitude + "");
            externalIpView.setText(resultDisplayModel.result.publicIp);
            internalIpView.setText(resultDisplayModel.result.wifiIp);

            //Inflate the app used rows and add them to view;
            List<View> listViews = new ArrayList<>();
            // The stored per-app ratings JSON, which may be null or empty for older rows.
            String appsPerformanceJson = resultDisplayModel.result.appPerformance;
            //Check if appsPerformanceJson is present;
            if (appsPerformanceJson == null || appsPerformanceJson.isEmpty()) {
                // No data present in DB, so if possible calculate and save the data
                // based on the result.
                JSONObject json = SystemUtils.buildAppsJson(speedTestResult);
                int speedTestDbId = speedTestResult.rowId;
                // The ratings are saved only when the builder returned JSON and the row id is
                // valid. After saving, the row is reloaded into the model, but speedTestResult
                // itself is not replaced. If nothing is saved, the null or empty string fails to
                // parse below and the app row stays empty.
                if (json != null && speedTestDbId != -1) {
                    SpeedDatabase.getInstance().setAppPerformance(speedTestDbId, json.toString());
                    SpeedDatabase.getInstance();
                    TestResult updatedSpeedTestResult = SpeedDatabase.getById(speedTestDbId);
                    resultDisplayModel.result = updatedSpeedTestResult;
                    appsPerformanceJson = json.toString();
                }
            }
            try {
                LayoutInflater inflater = LayoutInflater.from(Application.getAppContext());
                // Expected shape: an object with an "apps" array whose elements have "icon_id",
                // "name" and "performance" strings.
                JSONObject applications = new JSONObject(appsPerformanceJson);
                JSONArray jsonArray = applications.getJSONArray("apps");

                for (int i = 0; i < jsonArray.length(); i ++) {
                    JSONObject element = jsonArray.getJSONObject(i);
                    View view = inflater.inflate(R.layout.history_app_performance, null, false);

                    ImageView appLogoView = (ImageView) view.findViewById(R.id.ivAppLogo);
                    ImageView appPerformanceView = (ImageView) view.findViewById(R.id.ivAppPerformance);
                    TextView appName = (TextView) view.findViewById(R.id.appName);

                    // icon_id is a drawable resource name that is resolved at runtime;
                    // getIdentifier returns 0 when no drawable has that name.
                    int appLogoId = Application.getAppContext().getResources().
                            getIdentifier(element.getString("icon_id"), "drawable", Application.getAppContext().getPackageName());
                    appLogoView.setImageResource(appLogoId);
                    appName.setText(element.getString("name"));

                    String rating = element.getString("performance");
                    // Maps the rating name to a coloured circle. Any unrecognised name gets the
                    // same poor circle as "POOR".
                    switch (rating) {
                        case "AWESOME":
                            appPerformanceView.setImageResource(R.drawable.shape_circle_awesome);
                            break;
                        case "VERY_GOOD":
                            appPerformanceView.setImageResource(R.drawable.shape_circle_very_good);
                            break;
                        case "OK":
                            appPerformanceView.setImageResource(R.drawable.shape_circle_ok);
                            break;
                        case "POOR":
                            appPerformanceView.setImageResource(R.drawable.shape_circle_poor);
                            break;
                        default:
                            appPerformanceView.setImageResource(R.drawable.shape_circle_poor);
                            break;
                    }
                    listViews.add(view);

                }
            } catch (JSONException | NullPointerException e) {
                ErrorLogger.logException(e);
            }

            // Clearing first keeps rows from being duplicated. The weight sum equals the row
            // count, so 3 rows give a sum of 3.
            appRowLayout.removeAllViews();
            for (View appRowView : listViews) {
                appRowLayout.addView(appRowView);
            }
            appRowLayout.setWeightSum(listViews.size());

            // Only the IME Done action commits the name and is consumed by returning true; any
            // other action falls through to the default handling.
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView tView, int actionId, KeyEvent e) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        toggleNameEditing();

                        // Refresh the marker of this test with the new name.
                        MapManager manager = mapController;
                        TestResult renamedResult = speedTestResult;
                        if (renamedResult != null) {
                            String displayName = renamedResult.getDisplayName();
                            // The rating is recomputed so the redrawn marker icon shows both the
                            // new name and the current rating.
                            PerformanceRating rating = AppPerformanceConfig.rateApp(manager.context, renamedResult);
                            // Markers are keyed by row id, and the icon is redrawn only when this
                            // test already has a marker.
                            Marker marker = manager.markers.get(renamedResult.rowId);
                            if (marker != null) {
                                marker.setTag(renamedResult);
                                BitmapDescriptor icon = manager.iconFactory.createIcon(displayName, rating);
                                marker.setIcon(icon);
                            }
                        }

                        AnalyticsTracker.INSTANCE.sendEvent("TestDetailsActivity", "Rename speedtest" +
                                " " +
                                "label", "Label", 0L);
                        return true;
                    }
                    return false;
                }
            });
        }
        // Looked up outside the result block so that onResume, onStop and onMapReady always have
        // the fragment, even when no test was loaded.
        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_test_details, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; any other item is passed to the superclass.
        boolean result = true;
        final int id = item.getItemId();

        // The edit item swaps between the label and the editor through the same path as the
        // keyboard's Done action.
        if (id == R.id.action_edit_test_name) {
            toggleNameEditing();
        } else if (id == R.id.action_share_test_result) {
            View shareLayout = findViewById(R.id.layout_share_container);

            ScreenshotSharer sharer = new ScreenshotSharer(shareLayout);
            // The share image is built only when the share container has a nonzero saved size. The
            // circles row and the app row are rendered into the sharer's images first, then the
            // share layout is captured to a file.
            if (sharer.savedWidth != 0 && sharer.savedHeight != 0) {
                ScreenshotSharer.renderViewInto(circlesRowLayout, sharer.resultImage);
                ScreenshotSharer.renderViewInto(appRowLayout, sharer.appsImage);

                LinearLayout resultsLayout = sharer.shareLayout;
                if (resultsLayout != null) {
                    File screenshotFile = sharer.captureToFile(resultsLayout);
                    if (screenshotFile != null && screenshotFile.exists()) {
                        // This authority string must match a FileProvider declared in the
                        // manifest, otherwise getUriForFile throws.
                        Uri screenshotUri = FileProvider.getUriForFile(sharer.context,
                                "meteor.test.and.grade.internet.connection.speed", screenshotFile);

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharer.context.getString(R.string.text_share));
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sharer.context.getString(R.string.subject_share));
                        // The read grant lets the receiving app open the content URI.
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.setData(screenshotUri);
                        // setType clears the data that setData set just above, so the image
                        // reaches the receiver through EXTRA_STREAM.
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

                        // Verify the intent will resolve to at least one activity
                        if (sendIntent.resolveActivity(sharer.context.getPackageManager()) != null) {
                            sharer.context.startActivity(Intent.createChooser(sendIntent, sharer.context.getString(R
                                    .string.share_chooser_title)));
                        }
                    }

                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * mapController is created in onResume right before getMapAsync. A callback that arrives after
     * onStop has cleared it is dropped; the next onResume asks again. Each UI setting call has its
     * own null check on the map.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        if (mapController == null) {
            return;
        }
        mapController.setMap(googleMap);
        // The map manager gets the status code returned by MapsInitializer.
        mapController.initialize(MapsInitializer.initialize(this));

        // Switch off map UI settings.
        if (mapController.googleMap != null) {
            UiSettings uiSettings = mapController.googleMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
        }
        if (mapController.googleMap != null) {
            UiSettings uiSettings = mapController.googleMap.getUiSettings();
            uiSettings.setCompassEnabled(false);
        }
        if (mapController.googleMap != null) {
            UiSettings uiSettings = mapController.googleMap.getUiSettings();
            uiSettings.setMapToolbarEnabled(false);
            mapController.googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }
        if (mapController.googleMap != null) {
            mapController.googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }

        // Add a marker for the test result.
        mapController.addMarker(speedTestResult);

        // Center the test location on the map if we have a location.
        // A location counts as present when either coordinate is nonzero, so 0,0 is treated as no
        // location.
        if (speedTestResult != null && (speedTestResult.latitude != 0 || speedTestResult.longitude != 0)
                && mapController.googleMap != null) {
            // Add a tiny latitude offset so the marker is centered in view at zoom level 12.
            double offsetLatitude = 0.0012;
            // Zoom level 12, and the camera animates over 500 ms. For example, a test at latitude
            // 40.0 is framed at 40.0012.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(speedTestResult.latitude + offsetLatitude, speedTestResult.longitude), 12f);
            mapController.googleMap.animateCamera(cameraUpdate, 500, null);
        }

        // Here a single zero coordinate, or no result at all, is enough to hide the map.
        if (speedTestResult == null || speedTestResult.latitude == 0 || speedTestResult.longitude == 0) {
            // getView returns null before the fragment's view exists, so the hide step is skipped
            // in that case. Because the two checks differ, a test at latitude 0 and longitude 10
            // moves the camera and then hides the map.
            View mapView = mapFragment.getView();
            if (mapView != null) {
                mapView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the edit menu item and from the keyboard's Done action. An empty name shows an
     * error and stays in the current mode. Otherwise it flips the model's enabled flag, swaps the
     * editor and label visibility, and copies the text into the label. When editing ends, it
     * stores the name in the result and in the database; when editing starts, it focuses the
     * editor and shows the keyboard. It needs resultDisplayModel and speedTestResult to have been
     * loaded from a valid id.
     */
    final void toggleNameEditing() {
        if (nameEdit != null) {
            String editTextChars = nameEdit.getText().toString();
            if (editTextChars == null || editTextChars.isEmpty()) {
                nameEdit.requestFocus();
                nameEdit.setError(Application.getAppContext().getResources().getString(R.string.please_write_something));
            } else {
                resultDisplayModel.enabled = !resultDisplayModel.enabled;
                nameEdit.setVisibility(resultDisplayModel.enabled ? View.VISIBLE : View.GONE);
                nameView.setVisibility(!resultDisplayModel.enabled ? View.VISIBLE : View.GONE);
                nameView.setText(nameEdit.getText().toString());
                // When we are done editing, save the name.
                if (!resultDisplayModel.enabled) {
                    if (editTextChars != null && !editTextChars.isEmpty()) {
                        speedTestResult.chosenName = editTextChars;
                        SpeedDatabase.getInstance();
                        int rowId = speedTestResult.rowId;
                        ContentValues values = new ContentValues();
                        values.put(SpeedDatabase.SpeedColumn.KEY_USER_CHOSEN_NAME.name(), editTextChars);
                        // The where clause is built from the int row id, for example "_id=7", and
                        // only the user-chosen-name column is written.
                        SpeedDatabase.database.update("speed", values, "_id=" + rowId, null);
                    }
                }
                if (resultDisplayModel.enabled) {
                    nameEdit.requestFocus();
                    SystemUtils.showKeyboard(nameEdit);
                } else {
                    SystemUtils.hideKeyboard(nameEdit);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Clearing the manager makes a map callback that arrives late return early in onMapReady.
        mapFragment.onStop();
        mapController = null;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapFragment.onResume();

        // The manager must exist before getMapAsync, because onMapReady returns without doing
        // anything while it is null. A fresh manager is made on every resume.
        mapController = new MapManager(TestDetailsActivity.this);
        mapFragment.getMapAsync(TestDetailsActivity.this);
    }
}

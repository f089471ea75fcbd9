package meteor.test.and.grade.internet.connection.speed.experience;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.callbacks.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences.MapFilter;
import meteor.test.and.grade.internet.connection.speed.map.MapManager;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.TextBinding;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtils;

/**
 * Map Fragment. It shows the map integrated in the app
 */
public final class MapFragment2 extends Fragment implements OnMapReadyCallback {

  public static MapFragment2 newInstance(int sectionNumber) {
    MapFragment2 fragment = new MapFragment2();
    Bundle args = new Bundle();
    args.putInt("object", sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }

  public MapManager mapManager;
  private boolean     mapReady;
  public View rootView;
  /**
   * The handler is created with the fragment and posts to the looper of the thread that builds it.
   */
  private Handler     handler = new Handler();
  private FrameLayout mapContainer;
  private boolean     mapInitialized = false;
  private SupportMapFragment mapView;
  // TextViews for change the map appearance to show all tests, best result or worst result
  private TextView    allResultsView;
  private TextView    bestResultView;
  private TextView    worstResultView;
  // Selected map type filter
  MapFilter selectedFilter;
  private CardView                  noPermissionLayout;
  private CardView                  gpsSwitchedOnLayout;
  private FloatingActionButton locationFab;

  public MapFragment2() {
    // The filter is read once at construction; after that, clicks keep selectedFilter and the
    // stored preference equal.
    AppPreferences.getInstance();
    selectedFilter = AppPreferences.getMapFilter();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_map, container, false);

    // Map layout
    mapContainer = (FrameLayout) rootView.findViewById(R.id.mapContainer);

    // The three different filters of the map
    allResultsView = (TextView) rootView.findViewById(R.id.tvAllResults);
    bestResultView = (TextView) rootView.findViewById(R.id.tvBestResult);
    worstResultView = (TextView) rootView.findViewById(R.id.tvWorstResult);

    // List of filter elements
    final List<TextBinding> list = new ArrayList<>(3);
    list.add(new TextBinding(allResultsView, MapFilter.ALL));
    list.add(new TextBinding(bestResultView, MapFilter.BEST));
    list.add(new TextBinding(worstResultView, MapFilter.WORST));
    int position = 0;
    for (final TextBinding binding : list) {
      // Make every filter clickable
      binding.view.setClickable(true);

      // Assign a click listener to each one
      final int filterIndex = position;
      binding.view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The index is copied to a final local per pass because the listener needs a fixed
          // value; list and position advance together, so index i always points to the binding
          // that owns this view.
          MapFilter filter = list.get(filterIndex).value;
          // Tapping the filter that is already selected does nothing: no preference write, no
          // restyling and no analytics event.
          if (selectedFilter != filter) {
            selectedFilter = filter;
            AppPreferences.getInstance();
            // commit() writes synchronously, so refreshMarkers(), which reads the filter back from
            // AppPreferences, sees the new value at once.
            AppPreferences.getPreferences().edit().putInt("pref_map_filter", selectedFilter.id).commit();

            // Reset the style of all filters
            for (int i = 0; i < list.size(); i++) {
              TextBinding item = list.get(i);
              item.view.setBackgroundResource(R.drawable.button_white_toggle_normal);
              item.view.setTextColor(Color.WHITE);

              // Highlight the selected element
              if (selectedFilter == item.value) {
                highlightFilter(item);
                // Only one binding matches, so the event is sent once per change.
                AnalyticsTracker.INSTANCE.sendEvent("MapFragment", "Filter map", selectedFilter.name(), 0);
              }
            }
          }
        }
      });

      // Check if it is selected at start time
      if (selectedFilter == binding.value) {
        // While mapManager is still null, this only styles the view; the markers are drawn by
        // refreshMarkers() once the map is ready.
        highlightFilter(binding);
      }

      position++;
    }

    gpsSwitchedOnLayout = (CardView) rootView.findViewById(R.id.layoutGpsSwitchedOn);
    noPermissionLayout = (CardView) rootView.findViewById(R.id.layoutNoPermission);
    locationFab = (FloatingActionButton) rootView.findViewById(R.id.fabLocation);
    locationFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LatLng currentLocation = null;
        if (mapManager != null) {
          FragmentActivity activity = MapFragment2.this.getActivity();
          if (activity != null && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;

            // Update last location
            mainActivity.fetchLastLocation();

            Location lastLocation = mainActivity.lastLocation;

            // If available, move the camera to the last location
            if (lastLocation != null) {
              currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
              // Move camera to new location with zoom level 12
              if (mapManager.googleMap != null && !(12.0f > mapManager.googleMap.getMaxZoomLevel())) {
                mapManager.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 12.0f));
              }
            }
          }
        }
      }
    });

    // Set values for stats
    updateStatsViews(rootView);

    ((FragmentListener) getContext()).onFragment(this);

    return rootView;
  }

  /**
   * Highlights the filter element
   *
   * @param binding {@link TextBinding} with a {@link MapFilter} and its {@link View}
   */
  private void highlightFilter(TextBinding binding) {
    binding.view.setBackgroundResource(R.drawable.button_white_toggle_selected);
    binding.view.setTextColor(getResources().getColor(R.color.filter_selected_text_color));

    // Actions related to the filter change
    MapFilter filter = selectedFilter;
    if (mapManager != null) {
      // Markers are cleared only when a result exists, so an empty database leaves the current
      // markers and camera untouched.
      TestResult result = null;
      switch (filter) {
        case ALL:
          // All tests
          SpeedDatabase.getInstance();
          // The latest result only tests for an empty database here, and then gives the camera
          // target; all results are drawn below.
          result = SpeedDatabase.getLatest();
          if (result != null) {

            // Remove all markers from the map
            mapManager.clearMarkers();

            // Display all results
            addAllResults();
          }
          break;

        case BEST:
          // Fast result
          SpeedDatabase.getInstance();
          result = SpeedDatabase.getExtremeSpeed(SpeedDatabase.SortMode.MAX);
          if (result != null) {

            // Remove all markers from the map
            mapManager.clearMarkers();

            // Add the marker to the map
            addResultMarker(result);
          }
          break;

        case WORST:
          // Slow result
          SpeedDatabase.getInstance();
          result = SpeedDatabase.getExtremeSpeed(SpeedDatabase.SortMode.MIN);
          if (result != null) {

            // Remove all markers from the map
            mapManager.clearMarkers();

            // Add the marker to the map
            addResultMarker(result);
          }
          break;

        default:
          break;
      }

      // Move camera to the result
      if (result != null) {
        mapManager.moveCameraTo(result);
      }
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Only the first callback after each map setup is handled; onPause() clears mapReady so the next new
    // map is handled again.
    if (!mapReady) {
      mapReady = true;
      if (mapManager != null) {

        // Set the map
        mapManager.setMap(googleMap);

        mapManager.initialize(MapsInitializer.initialize(getContext()));

        // Add markers for the selected filter
        if (mapView != null) {
          refreshMarkers();
        } else {
          // Without mapView the camera is not positioned at all, neither on the latest result nor
          // on the default location.
          return;
        }

        // Show latest speed test
        SpeedDatabase.getInstance();
        TestResult testResult = SpeedDatabase.getLatest();
        if (testResult != null) {
          mapManager.moveCameraTo(testResult);
        } else {
          // Center the camera on the default location
          if (mapManager.googleMap != null) {
            // Zoom 0 shows the whole world centred on the default location while there are no
            // results yet.
            mapManager.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapManager.DEFAULT_LOCATION, 0.0f));
          }
        }
      }
    }
  }

  /**
   * Updates the text labels of the stats TextViews
   *
   * @param parent The parent view of the elements to fill. View to findViewById on
   */
  public static void updateStatsViews(View parent) {
    // Tests count
    SpeedDatabase.getInstance();
    setTextById(parent, R.id.tvTopStatsTestsValue, "" + SpeedDatabase.getCount());

    // Places count
    SpeedDatabase.getInstance();
    setTextById(parent, R.id.tvTopStatsPlacesValue, "" + SpeedDatabase.getLocationCount());

    // Percent (%) of cellular points (the fraction counts connection type 0, mobile)
    SpeedDatabase.getInstance();
    // Both percentages are rounded on their own, so they can add up to 101: a fraction of 0.125
    // gives 13% cellular and 88% wifi.
    setTextById(parent, R.id.tvTopStatsPercenteCellValue,
                "" + Math.round(SpeedDatabase.getMobileFraction() * 100) + "%");

    // Percent (%) of wifi points (100% - cellular points)
    SpeedDatabase.getInstance();
    setTextById(parent, R.id.tvTopStatsPercenteWifiValue,
                "" + Math.round((1 - SpeedDatabase.getMobileFraction()) * 100) + "%");
  }

  /**
   * Helper method to update the labels of the views
   *
   * @param parent   Parent view to get the child
   * @param id       View identifier to retrieve
   * @param newValue New value to set to the view
   */
  private static void setTextById(View parent, int id, String newValue) {
    // The id must exist under parent, or findViewById returns null and setText throws.
    TextView textView = (TextView) parent.findViewById(id);
    textView.setText(newValue);
  }

  /**
   * Adds a result marker to the map
   *
   * @param testResult Result to add
   */
  public void addResultMarker(TestResult testResult) {
    if (mapManager != null && testResult != null) {
      // Results for which rateApp returns null get no marker.
      if (AppPerformanceConfig.rateApp(getContext(), testResult) != null) {
        mapManager.addMarker(testResult);
      }
    }
  }

  /**
   * Adds markers for all results to the map
   */
  private void addAllResults() {
    if (mapManager != null) {
      SpeedDatabase.getInstance();
      List<TestResult> results = SpeedDatabase.getSince(TimeUtils.TimePeriod.ALL_TIME);

      // Adds all the results as markers
      for (final TestResult result : results) {
        if (AppPerformanceConfig.rateApp(getContext(), result) != null) {
          mapManager.addMarker(result);
        }
      }
    }
  }

  /**
   * Add only the markers of the selected {@link MapFilter}
   */
  public void refreshMarkers() {
    if (mapManager != null) {
      // Clear map
      mapManager.clearMarkers();

      AppPreferences.getInstance();
      MapFilter filter = AppPreferences.getMapFilter();
      // The filter comes from preferences rather than selectedFilter; the click handler keeps the
      // two in step.
      switch (filter) {
        case ALL:
          addAllResults();
          break;

        case BEST:
          SpeedDatabase.getInstance();
          TestResult result = SpeedDatabase.getExtremeSpeed(SpeedDatabase.SortMode.MAX);
          if (result != null && AppPerformanceConfig.rateApp(getContext(), result) != null) {
            mapManager.addMarker(result);
          }
          break;

        case WORST:
          if (mapManager != null) {
            SpeedDatabase.getInstance();
            TestResult result1 = SpeedDatabase.getExtremeSpeed(SpeedDatabase.SortMode.MIN);
            if (result1 != null && AppPerformanceConfig.rateApp(getContext(), result1) != null) {
              mapManager.addMarker(result1);
            }
          }
          break;

        default:
          // Default is all markers
          addAllResults();
          break;
      }
    }
  }

  /**
   * Displays the latest result on the map
   */
  public void showLatestResult() {
    SpeedDatabase.getInstance();
    // The result is read now, but the marker is drawn 300 ms later; mapManager is checked at run
    // time because onPause() may have set it to null in between.
    final TestResult result = SpeedDatabase.getLatest();
    handler.postDelayed(new Runnable() {

      @Override
      public void run() {
        if (mapManager != null) {
          if (result != null) {
            // Clear markers
            mapManager.clearMarkers();

            // Add the result as a marker
            mapManager.addMarker(result);

            // Move camera
            mapManager.moveCameraTo(result);
          }
        }
      }
    }, 300);
  }

  /**
   * Resets the camera at the default position
   */
  public void resetCamera() {
    if (mapManager != null) {
      if (mapManager.googleMap != null) {
        mapManager.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapManager.DEFAULT_LOCATION, 0.0f));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Init map
    if (!mapInitialized) {
      // Init map manager class
      mapManager = new MapManager(getContext());

      // Insert a new map
      mapView = new SupportMapFragment();
      // A failed commit is only logged, and setup continues with a map fragment that may never
      // show.
      FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      fragmentTransaction.add(mapContainer.getId(), mapView);
      try {
        fragmentTransaction.commit();
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }

      // Margin for the map
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT);
      // The cast to int drops the fraction of the scaled margin.
      int margin = (int) SystemUtils.scaleByDensity(getContext(), 1.8f);
      layoutParams.setMargins(margin, margin, margin, margin);
      // setMarginStart and setMarginEnd exist only from API 17.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        layoutParams.setMarginStart(margin);
        layoutParams.setMarginEnd(margin);
      }

      View view = mapView.getView();
      // If the map fragment has no view yet, the margins are not applied.
      if (view != null) {
        view.setLayoutParams(layoutParams);
      }

      // Async callback for map load
      if (mapView != null) {
        mapView.getMapAsync(this);
      }

      // This is set even when the commit threw, so a repeat onResume() does not insert a second map
      // fragment.
      mapInitialized = true;
    }

    // Check location permission
    boolean permittedLocationAccess = ContextCompat.checkSelfPermission(
        Application.getAppContext(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // Either coarse or fine location permission is enough.
    if (!permittedLocationAccess) {
      permittedLocationAccess = ContextCompat.checkSelfPermission(
          Application.getAppContext(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    if (!permittedLocationAccess) {
      // The listener is assigned again on every onResume() while permission is missing; the new one
      // replaces the old.
      rootView.findViewById(R.id.btSettingsPermissionMapFragment).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          SystemUtils.openAppSettings(getActivity());
        }
      });
      noPermissionLayout.setVisibility(View.VISIBLE);
    } else {
      // Hide access permission UI
      noPermissionLayout.setVisibility(View.GONE);

      // Hide or show the GPS turned off message
      if (!SystemUtils.isLocationEnabled(getContext())) {
        gpsSwitchedOnLayout.setVisibility(View.VISIBLE);
      } else {
        gpsSwitchedOnLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onPause() {
    // State is reset only when a map fragment was added, so an onResume() that never inserted one leaves
    // nothing to undo.
    if (mapView != null) {
      // Remove map from container
      FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      fragmentTransaction.remove(mapView);
      try {
        fragmentTransaction.commit();
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }
      // Reset the map state so it is initialized again on resume
      mapReady = false;
      mapInitialized = false;
      mapManager = null;
    }
    super.onPause();
  }
}

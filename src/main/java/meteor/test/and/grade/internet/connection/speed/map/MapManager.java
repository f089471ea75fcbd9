package meteor.test.and.grade.internet.connection.speed.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

/**
 * Keeps the markers of test results on a map, one per result row, drawn by rating.
 */
public final class MapManager {
  /**
   * The camera target while there are no results.
   */
  public static final LatLng DEFAULT_LOCATION = new LatLng(0, 0);
  private static final float RESULT_ZOOM = 12.0f;

  public final Context context;
  public GoogleMap googleMap;
  /**
   * Markers keyed by the result's row id.
   */
  public final Map<Integer, Marker> markers = new HashMap<>();
  /**
   * Set once the maps API is initialised; until then markers get the default icon.
   */
  public IconFactory iconFactory;

  public MapManager(Context context) {
    this.context = context;
  }

  public void setMap(GoogleMap googleMap) {
    this.googleMap = googleMap;
  }

  /**
   * @param status the result of initialising the maps API, a {@link ConnectionResult} code
   */
  public void initialize(int status) {
    if (status == ConnectionResult.SUCCESS) {
      iconFactory = new IconFactory(context);
    }
  }

  /**
   * Adds a marker for a result that has a location (0,0 counts as none), replacing its old one.
   */
  public void addMarker(TestResult result) {
    if (googleMap == null || result == null || (result.latitude == 0 && result.longitude == 0)) {
      return;
    }
    Marker old = markers.remove(result.rowId);
    if (old != null) {
      old.remove();
    }
    String name = result.getDisplayName();
    MarkerOptions options = new MarkerOptions()
        .position(new LatLng(result.latitude, result.longitude))
        .title(name);
    if (iconFactory != null) {
      options.icon(iconFactory.createIcon(name, AppPerformanceConfig.rateApp(context, result)));
    }
    Marker marker = googleMap.addMarker(options);
    marker.setTag(result);
    markers.put(result.rowId, marker);
  }

  public void clearMarkers() {
    if (googleMap != null) {
      googleMap.clear();
    }
    markers.clear();
  }

  /**
   * Moves the camera to the result's location, if it has one.
   */
  public void moveCameraTo(TestResult result) {
    if (googleMap != null && result != null && (result.latitude != 0 || result.longitude != 0)) {
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
          new LatLng(result.latitude, result.longitude), RESULT_ZOOM));
    }
  }

  /**
   * Draws marker icons: the result's name over a dot in its rating's colour.
   */
  public static final class IconFactory {
    private final float density;

    IconFactory(Context context) {
      density = context.getResources().getDisplayMetrics().density;
    }

    public BitmapDescriptor createIcon(String name, PerformanceRating rating) {
      String label = name != null ? name : "";
      Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setColor(Color.DKGRAY);
      textPaint.setTextSize(12 * density);
      float textWidth = textPaint.measureText(label);
      float radius = 8 * density;
      int textHeight = (int) Math.ceil(textPaint.getFontSpacing());
      int width = (int) Math.ceil(Math.max(2 * radius, textWidth)) + 2;
      int height = textHeight + (int) Math.ceil(2 * radius) + 2;

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawText(label, (width - textWidth) / 2, -textPaint.ascent(), textPaint);
      Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      dotPaint.setColor(rating != null ? ThemeColors.INSTANCE.rateColor(rating) : Color.GRAY);
      canvas.drawCircle(width / 2f, textHeight + radius + 1, radius, dotPaint);
      return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
  }
}

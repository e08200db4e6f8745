/*
 * Drives a home-screen weather widget. Each refresh draws a loading view at once, then fetches one
 * JSON forecast on a shared single-thread executor and redraws every requested widget with either
 * the forecast or an error view. Location name and coordinates are app-wide preferences shared by
 * all widgets, while the forecast source is stored per widget id under a prefixed key. saveSource
 * writes that key and onDeleted removes it. onUpdate passes its goAsync result down so the
 * broadcast stays open until the background work finishes it; updateAllWidgets and updateWidget
 * take the same path without one.
 */
package dk.prisarex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyQuorumWidgetProvider extends AppWidgetProvider {
  public static final String PREFS_NAME = "skyquorum_widget";
  public static final String KEY_LATITUDE = "latitude";
  public static final String KEY_LONGITUDE = "longitude";
  public static final String KEY_LOCATION_NAME = "location_name";
  private static final String KEY_SOURCE_PREFIX = "source_";
  /**
   * One thread serves the whole process, so refreshes run one after another and never fetch in
   * parallel. A second refresh waits in the queue behind the first.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // goAsync keeps the broadcast alive after onUpdate returns. refreshWidgets must call finish on
    // it on every path, which it does both for empty input and in the worker's finally block.
    refreshWidgets(context, appWidgetManager, appWidgetIds, goAsync());
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    // Only the per-widget source keys are removed; the location and coordinate keys are shared by
    // all widgets and stay.
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    for (int appWidgetId : appWidgetIds) {
      editor.remove(KEY_SOURCE_PREFIX + appWidgetId);
    }
    editor.apply();
  }

  public static void saveSource(Context context, int appWidgetId, String source) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_SOURCE_PREFIX + appWidgetId, source)
      .apply();
  }

  public static String getSource(Context context, int appWidgetId) {
    // Falls back to median when the widget was never configured or its key has been removed.
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getString(KEY_SOURCE_PREFIX + appWidgetId, "median");
  }

  public static void updateAllWidgets(Context context) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // Collects every placed instance of this provider. The array may be empty, which
    // refreshWidgets handles.
    int[] ids = appWidgetManager.getAppWidgetIds(
      new ComponentName(context, SkyQuorumWidgetProvider.class)
    );
    refreshWidgets(context, appWidgetManager, ids, null);
  }

  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    refreshWidgets(context, appWidgetManager, new int[] {appWidgetId}, null);
  }

  // Shows the loading state right away, then fetches the forecast on a background thread.
  private static void refreshWidgets(
    Context context,
    AppWidgetManager appWidgetManager,
    int[] appWidgetIds,
    BroadcastReceiver.PendingResult pendingResult
  ) {
    // With no ids there is no work, but an async broadcast result must still be finished so the
    // broadcast does not stay pending.
    if (appWidgetIds == null || appWidgetIds.length == 0) {
      if (pendingResult != null) {
        pendingResult.finish();
      }
      return;
    }

    // The worker runs after onUpdate has returned, so it holds the application context rather than
    // the receiver's context.
    Context applicationContext = context.getApplicationContext();
    // Drawn on the caller's thread so each widget shows the loading state before the network call
    // starts.
    for (int appWidgetId : appWidgetIds) {
      showLoading(applicationContext, appWidgetManager, appWidgetId);
    }

    EXECUTOR.execute(() -> {
      // Location is read once per batch, so every widget in it shows the same place and forecast
      // data; only the source differs per widget.
      SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String locationName = prefs.getString(
        KEY_LOCATION_NAME,
        applicationContext.getString(R.string.widget_location_default)
      );
      String latitude = prefs.getString(KEY_LATITUDE, "55.6761");
      String longitude = prefs.getString(KEY_LONGITUDE, "12.5683");
      // Any failure sends every widget in the batch to the error view, even ones already drawn
      // with a forecast. This covers the fetch, a non-200 status, bad JSON, or a missing key while
      // rendering one widget.
      try {
        JSONObject response = loadWeather(latitude, longitude);
        for (int appWidgetId : appWidgetIds) {
          renderForecast(applicationContext, appWidgetManager, appWidgetId, locationName, response);
        }
      } catch (Exception error) {
        for (int appWidgetId : appWidgetIds) {
          showError(applicationContext, appWidgetManager, appWidgetId, locationName);
        }
      } finally {
        if (pendingResult != null) {
          pendingResult.finish();
        }
      }
    });
  }

  /**
   * Any status other than 200 throws, so the caller shows the error view instead of parsing the
   * body.
   */
  private static JSONObject loadWeather(String latitude, String longitude) throws Exception {
    // The system property weather.url, read at each request, points the request at another server.
    URL url = new URL(
      System.getProperty("weather.url", "https://weather-widget.example/api/weather")
        + "?latitude=" + latitude + "&longitude=" + longitude
    );
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Timeouts are in milliseconds: 10 s to connect and 15 s per read.
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "SkyQuorum-Android-Widget/1.0");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException("Weather request failed");
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder builder = new StringBuilder();
      String line;
      // readLine drops line breaks, which leaves the JSON structure intact because it does not
      // depend on newlines.
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
      reader.close();
      return new JSONObject(builder.toString());
    } finally {
      // Runs even when the status check throws, so the connection is released on every path.
      connection.disconnect();
    }
  }

  private static void renderForecast(
    Context context,
    AppWidgetManager appWidgetManager,
    int appWidgetId,
    String locationName,
    JSONObject response
  ) throws Exception {
    // Expects a median object and a providers array whose entries carry id, name and current. For
    // source "dwd" with providers [{id:"dmi"},{id:"dwd"}], index 1 is chosen and, with no name,
    // labelled "DWD". An id not found keeps the median data and label.
    String source = getSource(context, appWidgetId);
    JSONObject selected = response.getJSONObject("median");
    String sourceName = context.getString(R.string.widget_median);
    if (!"median".equals(source)) {
      JSONArray providers = response.getJSONArray("providers");
      for (int index = 0; index < providers.length(); index++) {
        JSONObject provider = providers.getJSONObject(index);
        if (source.equals(provider.optString("id"))) {
          selected = provider;
          sourceName = provider.optString("name", source.toUpperCase(Locale.ROOT));
          break;
        }
      }
    }

    JSONObject current = selected.getJSONObject("current");
    // Missing fields become NaN or -1 and are shown as a dash or the dot rather than failing; only
    // a missing current object or median object throws.
    double temperature = current.optDouble("temperature", Double.NaN);
    double precipitationProbability = current.optDouble("rain", Double.NaN);
    double windSpeed = current.optDouble("wind", Double.NaN);
    int code = current.optInt("code", -1);

    RemoteViews views = baseViews(context);
    views.setTextViewText(R.id.widget_location, locationName);
    views.setTextViewText(R.id.widget_source, sourceName);
    // Rounded to whole degrees, so 12.6 shows as 13°.
    views.setTextViewText(
      R.id.widget_temperature,
      Double.isNaN(temperature) ? "—" : String.format(Locale.getDefault(), "%.0f°", temperature)
    );
    views.setTextViewText(R.id.widget_condition, weatherSymbol(code));
    views.setTextViewText(
      R.id.widget_details,
      formatDetails(context, precipitationProbability, windSpeed)
    );
    // Stamps the time of this render, not of the forecast data, in the device's short time format.
    views.setTextViewText(
      R.id.widget_updated,
      context.getString(
        R.string.widget_updated,
        DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())
      )
    );
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  private static String formatDetails(
    Context context,
    double precipitationProbability,
    double windSpeed
  ) {
    // Both values are rounded to whole numbers: rain 42.7 and wind 18.2 give "43%" and "18 km/h".
    // %% emits a literal percent sign.
    String rain = Double.isNaN(precipitationProbability)
      ? "—"
      : String.format(Locale.getDefault(), "%.0f%%", precipitationProbability);
    String wind = Double.isNaN(windSpeed)
      ? "—"
      : String.format(Locale.getDefault(), "%.0f km/h", windSpeed);
    return context.getString(R.string.widget_details, rain, wind);
  }

  // Maps a WMO weather code to a single display symbol.
  private static String weatherSymbol(int code) {
    // Bounds are checked in ascending order, so each branch covers the codes above the previous
    // bound. Code 45 fails <=3 and passes <=48, giving "≋"; 95 passes none and reaches the last
    // return.
    if (code < 0) return "·";
    if (code == 0) return "☀";
    if (code <= 3) return "☁";
    if (code <= 48) return "≋";
    if (code <= 67) return "☂";
    if (code <= 77) return "❄";
    if (code <= 82) return "☂";
    if (code <= 86) return "❄";
    return "ϟ";
  }

  private static void showLoading(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    RemoteViews views = baseViews(context);
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    views.setTextViewText(
      R.id.widget_location,
      prefs.getString(KEY_LOCATION_NAME, context.getString(R.string.widget_location_default))
    );
    // Without a response, the label comes from the stored id: "metno" gives MET Norway, "dwd"
    // gives DWD.
    views.setTextViewText(R.id.widget_source, sourceDisplayName(context, getSource(context, appWidgetId)));
    views.setTextViewText(R.id.widget_temperature, "—");
    views.setTextViewText(R.id.widget_condition, "·");
    views.setTextViewText(R.id.widget_details, context.getString(R.string.widget_loading));
    // Clears any earlier update time so a stale one is not shown while loading.
    views.setTextViewText(R.id.widget_updated, "");
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  private static void showError(
    Context context,
    AppWidgetManager appWidgetManager,
    int appWidgetId,
    String locationName
  ) {
    RemoteViews views = baseViews(context);
    views.setTextViewText(R.id.widget_location, locationName);
    views.setTextViewText(R.id.widget_source, sourceDisplayName(context, getSource(context, appWidgetId)));
    views.setTextViewText(R.id.widget_temperature, "—");
    views.setTextViewText(R.id.widget_condition, "·");
    views.setTextViewText(R.id.widget_details, context.getString(R.string.widget_error));
    // In the error view, the update line holds the tap-to-open hint instead of a time.
    views.setTextViewText(R.id.widget_updated, context.getString(R.string.widget_tap_to_open));
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  private static String sourceDisplayName(Context context, String source) {
    if ("median".equals(source)) return context.getString(R.string.widget_median);
    if ("metno".equals(source)) return "MET Norway";
    return source.toUpperCase(Locale.ROOT);
  }

  private static RemoteViews baseViews(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.skyquorum_widget);
    Intent intent = new Intent(context, MainActivity.class);
    // Request code 0 and an identical intent give every widget the same PendingIntent, which
    // FLAG_UPDATE_CURRENT refreshes. Android 12 and later require a mutability flag such as
    // FLAG_IMMUTABLE.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // Set on the root so a tap anywhere on the widget opens MainActivity, whether it is loading,
    // loaded or in error.
    views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
    return views;
  }
}

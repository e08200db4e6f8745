/*
 * Runs SkyQuorumWidgetProvider and SkyQuorumWidgetConfigActivity under Robolectric against a JDK
 * HttpServer that is started once for the whole class. Each test's answer comes from static fields
 * that the server thread reads, and setUp resets them before every test. A test places widgets
 * through the shadow AppWidgetManager, which starts a fetch that does not block the caller. It
 * then polls with awaitRendered until the updated line is filled and reads the six texts with
 * texts. These static helpers, with configure, are also used by HomeScreenExample.
 */
package dk.prisarex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The provider and its configuration screen as the home screen drives them, against a weather
// server on 127.0.0.1 whose answer each test sets.
@RunWith(RobolectricTestRunner.class)
public class SkyQuorumWidgetTest {
  /**
   * The median's 4.4 is expected as 4°, DMI's -2.6 as -3° and the wind of 18.2 as 18 km/h, so the
   * tests fix rounding to whole numbers. dwd has an empty current object, and noaa has no entry at
   * all.
   */
  private static final String FORECAST = "{\"median\":{\"current\":"
    + "{\"temperature\":4.4,\"rain\":35,\"wind\":18.2,\"code\":61}},\"providers\":["
    + "{\"id\":\"dmi\",\"name\":\"DMI\",\"current\":{\"temperature\":-2.6,\"rain\":80,\"wind\":31,\"code\":73}},"
    + "{\"id\":\"dwd\",\"current\":{}}]}";
  private static HttpServer server;
  /**
   * Status, body and gate are volatile because the test thread writes them while the server's
   * handler thread reads them; query is written the other way round.
   */
  private static volatile int status;
  private static volatile String body;
  /**
   * Holds only the query of the latest request, so an assertion on it checks the last fetch made.
   */
  private static volatile String query;
  /**
   * When set, the handler blocks until the latch reaches zero, which holds the widget in its
   * loading state; null answers at once.
   */
  private static volatile CountDownLatch gate;
  private Application context;
  private AppWidgetManager manager;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/weather", exchange -> {
      query = exchange.getRequestURI().getQuery();
      try {
        // An interrupted wait is ignored, and the answer is still sent.
        if (gate != null) gate.await();
      } catch (InterruptedException ignored) {
      }
      // The body and status are read only after the gate opens, so the values the test has set by
      // then are the ones sent.
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    // Set after start, because the port is only known then; it must be in place before any widget
    // fetches.
    System.setProperty("weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/weather");
  }

  @AfterClass
  public static void stopServer() {
    // A delay of 0 stops the server without waiting for open exchanges to finish.
    server.stop(0);
  }

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    manager = AppWidgetManager.getInstance(context);
    // These fields are static, so each test resets them: an earlier test may have left a 500
    // status, another body or a closed gate.
    status = 200;
    body = FORECAST;
    gate = null;
  }

  /** The six texts a placed widget shows: location, source, temperature, symbol, details, updated. */
  static String[] texts(AppWidgetManager manager, int appWidgetId) {
    View view = shadowOf(manager).getViewFor(appWidgetId);
    // The order fixes the indexes that callers use: 1 is the source, 3 the symbol and 5 the
    // updated line that awaitRendered polls.
    int[] ids = {R.id.widget_location, R.id.widget_source, R.id.widget_temperature,
      R.id.widget_condition, R.id.widget_details, R.id.widget_updated};
    String[] texts = new String[ids.length];
    for (int i = 0; i < ids.length; i++) {
      texts[i] = ((TextView) view.findViewById(ids[i])).getText().toString();
    }
    return texts;
  }

  /** Waits until each widget has left its loading state; the updated line is set last. */
  static String[] awaitRendered(AppWidgetManager manager, int... appWidgetIds) throws InterruptedException {
    for (int appWidgetId : appWidgetIds) {
      // The updated line stays empty while a widget is loading, and it is non-empty both after a
      // forecast and in the error state ("Tap to open"). 200 tries of 50 ms allow about 10 seconds
      // per widget before the test fails.
      for (int tries = 0; texts(manager, appWidgetId)[5].isEmpty(); tries++) {
        assertTrue("widget " + appWidgetId + " is still loading", tries < 200);
        Thread.sleep(50);
      }
    }
    // Returns only the first id's texts, and it needs at least one id; callers read the other
    // widgets with texts.
    return texts(manager, appWidgetIds[0]);
  }

  private int[] place(int count) {
    // Placement alone starts a fetch, as the loading texts read right after it show.
    return shadowOf(manager).createWidgets(SkyQuorumWidgetProvider.class, R.layout.skyquorum_widget, count);
  }

  /** Starts the configuration screen as a launcher does and returns its root view. */
  static ViewGroup configure(Intent intent) {
    // setup() takes the activity through creation to resumed, so its layout is inflated and its
    // listeners are set.
    Activity activity = Robolectric.buildActivity(SkyQuorumWidgetConfigActivity.class, intent).setup().get();
    // The layout's root is the first child of android.R.id.content; tests pick its views by child
    // position, so reordering the layout breaks them.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void configuringAWidgetSavesTheChosenSource() throws Exception {
    int id = place(1)[0];
    awaitRendered(manager, id);
    // Saved before the screen opens, so the spinner starting on the DWD entry proves the screen
    // reads the stored source.
    SkyQuorumWidgetProvider.saveSource(context, id, "dwd");
    ViewGroup screen = configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    Spinner spinner = (Spinner) screen.getChildAt(3);
    // Six entries in the order of SOURCES in HomeScreenExample, so index 1 below is dmi.
    assertEquals(6, spinner.getCount());
    assertEquals("DWD — German Weather Service", spinner.getSelectedItem());

    spinner.setSelection(1);
    screen.getChildAt(4).performClick();
    // The screen's context is the activity that holds it, which gives access to its result.
    Activity activity = (Activity) screen.getContext();
    assertEquals("dmi", SkyQuorumWidgetProvider.getSource(context, id));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(activity.isFinishing());
    // Confirming also redraws the widget, which now shows the chosen source.
    assertEquals("DMI", awaitRendered(manager, id)[1]);

    // Without an app widget id extra, creation alone cancels the activity and finishes it.
    Activity cancelled = Robolectric.buildActivity(SkyQuorumWidgetConfigActivity.class).create().get();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    assertTrue(cancelled.isFinishing());
  }

  @Test
  public void deletingWidgetsRemovesOnlyTheirSources() {
    // commit writes synchronously, so the keys are present before the delete runs; latitude and
    // location name are shared by all widgets.
    context.getSharedPreferences(SkyQuorumWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putString(SkyQuorumWidgetProvider.KEY_LATITUDE, "56.1")
      .putString(SkyQuorumWidgetProvider.KEY_LOCATION_NAME, "Aarhus")
      .commit();
    SkyQuorumWidgetProvider.saveSource(context, 7, "dmi");
    SkyQuorumWidgetProvider.saveSource(context, 8, "noaa");
    // The delete arrives as the broadcast the system sends, through onReceive.
    new SkyQuorumWidgetProvider().onReceive(context,
      new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

    // A widget without a stored source reads as median.
    assertEquals("median", SkyQuorumWidgetProvider.getSource(context, 7));
    assertEquals("noaa", SkyQuorumWidgetProvider.getSource(context, 8));
    // A TreeSet sorts the keys so the check does not depend on map order; per-widget keys are
    // named source_ followed by the id, and only source_7 is removed while the shared location
    // keys stay.
    assertEquals("[latitude, location_name, source_8]", new java.util.TreeSet<>(
      context.getSharedPreferences(SkyQuorumWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).getAll().keySet()
    ).toString());
  }

  @Test
  public void tappingAWidgetOpensMainActivity() throws Exception {
    int id = place(1)[0];
    awaitRendered(manager, id);
    shadowOf(manager).getViewFor(id).findViewById(R.id.widget_root).performClick();

    // The shadow application records the intent that the widget's click started.
    Intent started = shadowOf(context).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    Activity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    // The activity's layout root is a single TextView that shows SkyQuorum.
    assertEquals("SkyQuorum", ((TextView) content).getText().toString());
  }

  @Test
  public void placingAWidgetShowsLoadingThenTheMedianForecast() throws Exception {
    // The gate is set before placement, so the server holds the answer and the loading state stays
    // readable.
    gate = new CountDownLatch(1);
    int id = place(1)[0];
    // With no stored location, the widget shows Copenhagen and Median, and the updated line is
    // empty while loading.
    assertArrayEquals(new String[] {"Copenhagen", "Median", "—", "·", "Loading forecast…", ""},
      texts(manager, id));
    gate.countDown();

    String[] shown = awaitRendered(manager, id);
    // These are the coordinates sent when no location is stored.
    assertEquals("latitude=55.6761&longitude=12.5683", query);
    assertArrayEquals(new String[] {"Copenhagen", "Median", "4°", "☂", "Rain 35% · Wind 18 km/h"},
      Arrays.copyOf(shown, 5));
    // Only the prefix is fixed, since the rest of the updated line is not checked here.
    assertTrue(shown[5], shown[5].startsWith("Updated "));
  }

  @Test
  public void eachWidgetShowsItsOwnSource() throws Exception {
    int[] ids = place(3);
    // Waiting for the placement fetches first keeps them from overwriting the renders that
    // onUpdate starts below.
    awaitRendered(manager, ids);
    SkyQuorumWidgetProvider.saveSource(context, ids[0], "dmi");
    // noaa is missing from "providers"; dwd has no name and no readings.
    SkyQuorumWidgetProvider.saveSource(context, ids[1], "noaa");
    SkyQuorumWidgetProvider.saveSource(context, ids[2], "dwd");
    // Calling onUpdate directly refetches all three widgets with their saved sources.
    new SkyQuorumWidgetProvider().onUpdate(context, manager, ids);
    awaitRendered(manager, ids);

    assertArrayEquals(new String[] {"DMI", "-3°", "❄", "Rain 80% · Wind 31 km/h"},
      Arrays.copyOfRange(texts(manager, ids[0]), 1, 5));
    // noaa is not in the answer, so its widget falls back to the median's values and label.
    assertArrayEquals(new String[] {"Median", "4°", "☂", "Rain 35% · Wind 18 km/h"},
      Arrays.copyOfRange(texts(manager, ids[1]), 1, 5));
    // DWD is shown although the answer gives it no name, and the missing readings show as dashes.
    assertArrayEquals(new String[] {"DWD", "—", "·", "Rain — · Wind —"},
      Arrays.copyOfRange(texts(manager, ids[2]), 1, 5));
  }

  @Test
  public void aFailingServerShowsTheErrorState() throws Exception {
    int id = place(1)[0];
    awaitRendered(manager, id);
    SkyQuorumWidgetProvider.saveSource(context, id, "metno");
    // Two failures give the same error state: a 500 status with a valid body, and a 200 whose body
    // has no median and no providers.
    for (String[] answer : new String[][] {{"500", FORECAST}, {"200", "{\"providers\":[]}"}}) {
      status = Integer.parseInt(answer[0]);
      body = answer[1];
      SkyQuorumWidgetProvider.updateWidget(context, manager, id);
      // The body is the assertion message, so a failure shows which answer caused it.
      assertArrayEquals(answer[1],
        new String[] {"Copenhagen", "MET Norway", "—", "·", "Forecast unavailable", "Tap to open"},
        awaitRendered(manager, id));
    }
  }

  @Test
  public void weatherCodesShowTheSymbolOfTheirBand() throws Exception {
    // Each pair is the first and last code of a band, read from the expected symbols: 0 sun, 1–3
    // cloud, 4–48 fog, 49–67 rain, 68–77 snow, 78–82 rain, 83–86 snow, and 87 thunder.
    int[] codes = {0, 1, 3, 4, 48, 49, 67, 68, 77, 78, 82, 83, 86, 87};
    int[] ids = place(codes.length);
    awaitRendered(manager, ids);
    StringBuilder providers = new StringBuilder();
    for (int i = 0; i < codes.length; i++) {
      // Sources p0 to p13 give every widget its own provider entry, so widget i shows codes[i].
      SkyQuorumWidgetProvider.saveSource(context, ids[i], "p" + i);
      providers.append(i == 0 ? "" : ",")
        .append("{\"id\":\"p").append(i).append("\",\"current\":{\"code\":").append(codes[i]).append("}}");
    }
    // The median's current object is empty, so every symbol must come from the widget's provider.
    body = "{\"median\":{\"current\":{}},\"providers\":[" + providers + "]}";
    new SkyQuorumWidgetProvider().onUpdate(context, manager, ids);
    awaitRendered(manager, ids);

    StringBuilder symbols = new StringBuilder();
    for (int id : ids) {
      symbols.append(texts(manager, id)[3]);
    }
    // Symbols are joined in the order of ids, which matches the order of codes.
    assertEquals("☀☁☁≋≋☂☂❄❄☂☂❄❄ϟ", symbols.toString());
  }

  @Test
  public void updateAllWidgetsShowsTheStoredLocation() throws Exception {
    int[] ids = place(2);
    awaitRendered(manager, ids);
    // Stored coordinates and name replace the Copenhagen defaults for every widget.
    context.getSharedPreferences(SkyQuorumWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putString(SkyQuorumWidgetProvider.KEY_LATITUDE, "56.1629")
      .putString(SkyQuorumWidgetProvider.KEY_LONGITUDE, "10.2039")
      .putString(SkyQuorumWidgetProvider.KEY_LOCATION_NAME, "Aarhus")
      .commit();
    // 4.4 becomes 2.4, so a shown 2° proves both widgets rendered the new answer.
    body = FORECAST.replace("4.4", "2.4");
    // Refreshes every placed widget without being given their ids.
    SkyQuorumWidgetProvider.updateAllWidgets(context);
    awaitRendered(manager, ids);

    // Both widgets ask for the same stored place, so the last query shows it.
    assertEquals("latitude=56.1629&longitude=10.2039", query);
    for (int id : ids) {
      assertArrayEquals(new String[] {"Aarhus", "Median", "2°"}, Arrays.copyOf(texts(manager, id), 3));
    }
  }
}

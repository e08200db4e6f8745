/*
 * Places one widget per entry of the sources property, or a single median widget by default, and
 * drives each one through SkyQuorumWidgetTest's helpers: awaitRendered waits for a fetch and
 * returns the shown texts, and configure opens the configuration screen from the intent a launcher
 * would send. Every widget is configured before any is printed, so each printed line reflects the
 * source chosen for it.
 */
package dk.prisarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the home screen's part, with Robolectric as the host, against the weather server
 * that -Dweather.url names. For each source in -Dsources it places a widget and configures it, then
 * prints what each widget shows, and last the activity that a tap on the first widget starts. Not
 * part of the default test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {
  /** The configuration screen's spinner order. */
  private static final List<String> SOURCES = List.of("median", "dmi", "ecmwf", "metno", "dwd", "noaa");

  @Test
  public void run() throws Exception {
    Application context = RuntimeEnvironment.getApplication();
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    String[] sources = System.getProperty("sources", "median").split(",");
    int[] ids = new int[sources.length];
    for (int i = 0; i < sources.length; i++) {
      // Placing a widget already starts a fetch, so its first render is awaited before the
      // configuration screen changes the source.
      ids[i] = shadowOf(manager).createWidget(SkyQuorumWidgetProvider.class, R.layout.skyquorum_widget);
      SkyQuorumWidgetTest.awaitRendered(manager, ids[i]);
      Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[i]);
      ViewGroup screen = SkyQuorumWidgetTest.configure(configure);
      ((Spinner) screen.getChildAt(3)).setSelection(SOURCES.indexOf(sources[i].trim()));
      screen.getChildAt(4).performClick();
    }
    for (int id : ids) {
      System.out.println(String.join(" | ", SkyQuorumWidgetTest.awaitRendered(manager, id)));
    }
    shadowOf(manager).getViewFor(ids[0]).performClick();
    System.out.println("tap opens " + shadowOf(context).getNextStartedActivity().getComponent().getClassName());
  }
}

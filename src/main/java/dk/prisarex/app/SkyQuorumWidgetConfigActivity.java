/*
 * Builds a configuration screen in code for one home-screen widget, where the user picks which
 * forecast source that widget shows. It reads the widget id from the launching intent and
 * preselects the source that SkyQuorumWidgetProvider has stored for it. On save it writes the new
 * source, redraws that widget at once and returns RESULT_OK with the id. SOURCE_IDS and the label
 * array built in onCreate are parallel: the spinner position indexes both, so their order must
 * stay matched.
 */
package dk.prisarex.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SkyQuorumWidgetConfigActivity extends Activity {
  /**
   * Stored source keys in spinner order, so position i maps to SOURCE_IDS[i]. "median" at index 0
   * matches the provider's default source.
   */
  private static final String[] SOURCE_IDS = {"median", "dmi", "ecmwf", "metno", "dwd", "noaa"};
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cancelled is set first so that leaving by back, or by the early finish below, reports
    // cancellation to the widget host. Only the save button replaces it with RESULT_OK.
    setResult(RESULT_CANCELED);

    Intent intent = getIntent();
    if (intent != null && intent.getExtras() != null) {
      appWidgetId = intent.getExtras().getInt(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID
      );
    }
    // Without a widget id there is nothing to configure or save, so the activity closes at once
    // with the cancelled result.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(32), dp(24), dp(24));
    root.setBackgroundColor(Color.rgb(8, 21, 27));

    TextView kicker = text(getString(R.string.widget_config_kicker), 12f, Color.rgb(168, 255, 207));
    TextView title = text(getString(R.string.widget_config_title), 30f, Color.rgb(216, 241, 242));
    title.setPadding(0, dp(8), 0, dp(10));
    TextView body = text(getString(R.string.widget_config_body), 15f, Color.rgb(141, 166, 171));
    body.setPadding(0, 0, 0, dp(24));

    // Labels must follow the order of SOURCE_IDS, because the selected position is used directly
    // as an index into that array.
    String[] sourceLabels = {
      getString(R.string.widget_median),
      "DMI — " + getString(R.string.widget_dmi_full),
      "ECMWF — " + getString(R.string.widget_ecmwf_full),
      "MET Norway — " + getString(R.string.widget_metno_full),
      "DWD — " + getString(R.string.widget_dwd_full),
      "NOAA — " + getString(R.string.widget_noaa_full)
    };

    Spinner spinner = new Spinner(this);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(
      this,
      R.layout.widget_source_option,
      sourceLabels
    );
    adapter.setDropDownViewResource(R.layout.widget_source_option);
    spinner.setAdapter(adapter);

    // Preselects the stored source. If it matches no id, the spinner stays at position 0, which is
    // the median.
    String currentSource = SkyQuorumWidgetProvider.getSource(this, appWidgetId);
    for (int i = 0; i < SOURCE_IDS.length; i++) {
      if (SOURCE_IDS[i].equals(currentSource)) {
        spinner.setSelection(i);
      }
    }

    Button save = new Button(this);
    save.setText(R.string.widget_config_save);
    save.setTextColor(Color.rgb(8, 21, 27));
    save.setBackgroundColor(Color.rgb(168, 255, 207));
    // The height is in pixels from dp().
    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dp(52)
    );
    saveParams.topMargin = dp(28);
    save.setOnClickListener(v -> {
      // The position is in range because the adapter holds exactly as many labels as SOURCE_IDS
      // has entries.
      String source = SOURCE_IDS[spinner.getSelectedItemPosition()];
      SkyQuorumWidgetProvider.saveSource(this, appWidgetId, source);
      AppWidgetManager manager = AppWidgetManager.getInstance(this);
      // Redraws this widget with the new source now instead of waiting for the next scheduled
      // update.
      SkyQuorumWidgetProvider.updateWidget(this, manager, appWidgetId);
      Intent result = new Intent();
      // The result carries the same widget id that the host sent, so the host can match the
      // outcome to the widget being placed.
      result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      setResult(RESULT_OK, result);
      finish();
    });

    root.addView(kicker);
    root.addView(title);
    root.addView(body);
    root.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
    root.addView(save, saveParams);
    setContentView(root);
  }

  private TextView text(String value, float sp, int color) {
    TextView textView = new TextView(this);
    textView.setText(value);
    textView.setTextSize(sp);
    textView.setTextColor(color);
    return textView;
  }

  /**
   * Converts density-independent units to pixels with rounding: at density 2.0, dp(24) gives 48,
   * and at 1.5, dp(52) gives 78.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}

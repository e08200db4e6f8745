/*
 * Sets activity_main as its whole content when created and does nothing more; it keeps no state.
 */
package dk.prisarex.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tap on the widget. It shows only its layout.
 */
public class MainActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }
}

package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uniapp runtime's launcher activity (the DCloud SDK, not served), which shows the
 * page that calls JSBridge. Here it is a plain Activity with nothing on it.
 */
public class PandoraEntryActivity extends Activity {
}

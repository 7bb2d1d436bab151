package com.welnetra.axcesspoint.ui.common;

import android.app.Activity;

/**
 * Base class of the app's own screens.
 */
public class XGateActivity extends Activity {
}

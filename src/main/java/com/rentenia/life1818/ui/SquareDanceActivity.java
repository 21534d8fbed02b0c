package com.rentenia.life1818.ui;

import android.app.Activity;

/**
 * The Activity that the app's screens extend.
 */
public class SquareDanceActivity extends Activity {
}

// Stand-in for the Smart Display SDK 7.x: com.smartadserver.android.library.ui.SASInterstitialActivity.
package com.smartadserver.android.library.ui;

import android.app.Activity;

/** The full-screen activity of an interstitial ad; ad requests of the stand-in never fill one. */
public class SASInterstitialActivity extends Activity {}

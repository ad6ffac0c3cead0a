// Stand-in for the Snap-style login kit's redirect activity (com.dorberel.kit.sdk), for this build:
// no kit service is reachable here, so an OAuth redirect forwarded to it simply closes.
package com.dorberel.kit.sdk;

import android.app.Activity;
import android.os.Bundle;

public class SnapKitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

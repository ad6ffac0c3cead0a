// Stand-in for Play Core's AppUpdateInfo, for this build: UPDATE_NOT_AVAILABLE (1), no update type allowed.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    public int updateAvailability() {
        return 1;
    }

    public boolean isUpdateTypeAllowed(int type) {
        return false;
    }
}

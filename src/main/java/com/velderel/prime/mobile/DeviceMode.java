/*
 * Reports whether the Activity's current configuration is of television type, masking off the
 * other uiMode bits, such as night mode, before comparing.
 */
package com.velderel.prime.mobile;

import android.app.Activity;
import android.content.res.Configuration;

/** Tells whether the device runs in television UI mode. */
final class DeviceMode {
    private DeviceMode() {}

    static boolean tv(Activity activity) {
        int type = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}

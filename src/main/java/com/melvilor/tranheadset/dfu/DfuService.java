package com.melvilor.tranheadset.dfu;

import android.app.Activity;

import com.melvilor.tranheadset.ui.SetUpAct;

import no.nordicsemi.android.dfu.DfuBaseService;

/***
 *   Updates the headset firmware over-the-air (OTA).
 ***/


public class DfuService extends DfuBaseService {

    /**
     * The notification target is SetUpAct, not NotificationActivity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Clicking the DFU notification opens the settings screen.
        return SetUpAct.class;
    }

    /**
     * Returns true unconditionally, so DFU logging is on even in release builds where
     * BuildConfig.DEBUG is false.
     */
    @Override
    protected boolean isDebug() {
        // Here return true if you want the service to print anything to the LogCat.
        return true;
    }
}

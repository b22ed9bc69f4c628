package com.melvilor.tranheadset.dfu;

import android.app.Activity;
import android.os.Bundle;

/**
 * This activity will be opened when user clicked the notification during the OTA process. It closes itself right away.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is discarded, so this call has no effect. The activity simply finishes as
        // soon as it is created.
        isTaskRoot();
        finish();
    }
}

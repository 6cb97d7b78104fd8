package com.mivaro.example.statistics;

import android.app.Activity;
import android.os.Bundle;

import com.mivaro.statistics.StatisticsProcessor;

/** A host app's screen: starts the SDK and reports its lifecycle, as an app embedding it does. */
public class HostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsProcessor.setAppKey("host-app-key")
                .setChannel("example")
                .enableLocation(true)
                .enableDebug(true)
                .start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsProcessor.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsProcessor.onPause(this, "HostActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatisticsProcessor.onStop(this);
    }

    @Override
    protected void onDestroy() {
        StatisticsProcessor.stop(this);
        super.onDestroy();
    }
}

package com.mivaro.example.com;

import android.app.Activity;

import com.mivaro.statistics.CloudytraceStatisticsProcessor;

/** A host app's screen: reports its lifecycle to the SDK. */
public class HostActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        CloudytraceStatisticsProcessor.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CloudytraceStatisticsProcessor.onPause(this);
    }
}

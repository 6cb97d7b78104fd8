package com.mivaro.example.com;

import android.app.Activity;

import com.mivaro.statistics.CloudytraceStatisticsProcessor;
import com.mivaro.statistics.agent.outenum.AppLaunchType;
import com.mivaro.statistics.agent.outenum.ModuleDataType;

import java.util.HashMap;

/** A host app's screen: reports its lifecycle and what the user does to the SDK. */
public class HostActivity extends Activity {

    /** The screen's data module loads, timed step by step; the user adds to the cart. */
    void shop() {
        CloudytraceStatisticsProcessor.setAppLaunchTimeData(AppLaunchType.icon, "HostActivity", 850);
        String module = CloudytraceStatisticsProcessor.moduleStart("goods", "http://api.stats.example/goods");
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.httpStart, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.httpEnd, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.viewStart, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.viewEnd, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.moduleEnd, module);
        CloudytraceStatisticsProcessor.setPerfData("list", "-67", "320", "512", "20480");
        CloudytraceStatisticsProcessor.setCustomData("cart", "add", "sku-1");
        HashMap<String, Object> order = new HashMap<String, Object>();
        order.put("count", 2);
        CloudytraceStatisticsProcessor.setCustomData("cart", "checkout", order, true);
        CloudytraceStatisticsProcessor.setCustomData("pay", "ERROR", "card declined", true, true);
    }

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

package com.mivaro.example.com;

import android.app.Activity;

import com.mivaro.statistics.CloudytraceLog;
import com.mivaro.statistics.CloudytraceLogFileUploadListener;
import com.mivaro.statistics.CloudytraceStatisticsProcessor;
import com.mivaro.statistics.agent.outenum.AppLaunchType;
import com.mivaro.statistics.agent.outenum.ModuleDataType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

    /** The app logs as it works, then a worker thread fails. */
    void crash() throws InterruptedException {
        CloudytraceLog.i("Cart", "opening cart");
        CloudytraceLog.w("Cart", "price list is stale");
        CloudytraceLog.e("Cart", "checkout failed");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("cart worker failed");
            }
        }, "cart-worker");
        worker.start();
        worker.join();
    }

    /** The app writes its own log files and asks the SDK to upload them. */
    void sendLogs(CloudytraceLogFileUploadListener listener) throws IOException {
        File dir = new File(getFilesDir(), "logs/today");
        dir.mkdirs();
        for (String name : new String[] {"app.log", "net.log"}) {
            FileWriter writer = new FileWriter(new File(dir, name));
            writer.write("log lines of " + name + "\n");
            writer.close();
        }
        HashMap<String, Object> extra = new HashMap<String, Object>();
        extra.put("user", "user-9");
        CloudytraceStatisticsProcessor.uploadLogFile(dir.getPath(), extra, false, true, true, listener);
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

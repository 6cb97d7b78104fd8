/*
 * Checks that values given to the facade setters show up in the settings upload, the store and the
 * readers. It also checks that SdkSetting.parse falls back to defaults on bad input and reads
 * rates and the URL whitelist. The setters run before onResume so that the first settings request
 * already carries them.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.statistics.config.SdkSetting;
import com.mivaro.statistics.tools.StatisticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The setters and readers, and the settings they read. */
@RunWith(RobolectricTestRunner.class)
public class SettersTest {

    @Test
    public void settersShowInUploadsAndReadersAnswerFromSettings() throws Exception {
        Application app = Env.start();
        CloudytraceStatisticsProcessor.setUserId("user-9");
        // Takes country, province, city, street and two coordinates. The assertions below show
        // where each one lands in sys_data.
        CloudytraceStatisticsProcessor.setCustomLocation("中国", "江苏", "南京", "中山路", "118.8", "32.0");
        CloudytraceStatisticsProcessor.setCellPhoneType("pad");
        CloudytraceStatisticsProcessor.setLogFileCacheSize(1234);
        CloudytraceStatisticsProcessor.setUrlsitOrprd(0);
        CloudytraceStatisticsProcessor.onResume(app);

        // A limit of -1 keeps trailing empty fields, so fixed indexes such as 25 and 26 stay valid
        // when later fields are empty.
        String[] sys = Env.await("/ct/setting", 1).fields.get("sys_data").split("\\|", -1);
        // setUrlsitOrprd(0), called before onResume, decides which host the first settings request
        // goes to.
        assertEquals("ctpre.stats.example", Env.server.requests("/ct/setting").get(0).host);
        assertEquals("江苏", sys[8]);
        assertEquals("南京", sys[9]);
        assertEquals("user-9", sys[12]);
        assertEquals("中国", sys[25]);
        assertEquals("中山路", sys[26]);
        // The phone type is persisted under the key "cellPhoneType" rather than only held in
        // memory.
        assertEquals("pad", Env.store().getValue("cellPhoneType"));
        assertEquals(1234, StatisticsService.getInstance().getMaxLogSize());
        // The settings answer is handled on another thread, so the readers are checked only after
        // a 500 ms wait.
        Thread.sleep(500);
        // getCustomSampling answers with the settingKey of the setting the stub returned.
        assertEquals("stub-setting-1", CloudytraceStatisticsProcessor.getCustomSampling());
        // Under the stub's settings, log sampling passes for both argument values.
        assertTrue(CloudytraceStatisticsProcessor.isLogFileSampling(true));
        assertTrue(CloudytraceStatisticsProcessor.isLogFileSampling(false));
    }

    @Test
    public void settingsParseDefaultsAndRates() {
        // parse must not throw on null, empty or malformed input. Each of these yields the same
        // default values.
        for (String json : new String[] {null, "", "not json"}) {
            SdkSetting setting = SdkSetting.parse(json);
            assertEquals(1, setting.getSamplingSwitch());
            assertEquals(100, setting.getCustomSampleRate());
            assertEquals(2, setting.getLogLevel());
            assertEquals("", setting.getSettingKey());
            assertTrue(setting.getUrlWhiteList().isEmpty());
        }
        // urlWhiteList maps regular expressions to per-URL rates. Here one pattern is given rate
        // 30.
        SdkSetting setting = SdkSetting.parse("{\"normalLogRate\":0,\"urgentLogRate\":5,\"urlWhiteList\":{\".*/api/.*\":30}}");
        assertEquals(0, setting.getNormalLogRate());
        assertEquals(5, setting.getUrgentLogRate());
        assertEquals(Integer.valueOf(30), setting.getUrlWhiteList().get(".*/api/.*"));
        // A rate set through the facade lasts until the settings change.
        setting.setNoResUrlSamplingRate(7);
        // A freshly parsed instance from the same JSON still reports 7. So the rate lives outside
        // the instance that set it.
        assertEquals(7, SdkSetting.parse("{\"normalLogRate\":0,\"urgentLogRate\":5,\"urlWhiteList\":{\".*/api/.*\":30}}").getUrlSampleRate());
        // Parsing an empty object counts as a settings change, so the rate of 7 is gone.
        assertFalse(SdkSetting.parse("{}").getUrlSampleRate() == 7);
    }
}

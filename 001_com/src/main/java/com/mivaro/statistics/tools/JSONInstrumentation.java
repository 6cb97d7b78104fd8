/*
 * Wraps org.json parsing and toString calls so that each call can add a JSON performance record,
 * and it owns syncList, the single point where those records and the Gson ones join
 * SNInstrumentation.mCodePerfList. Parsing records opFlag "1" and input size. toString records
 * opFlag "0" and output size. Once the list grows past 100 entries, a message goes to the
 * StatisticsService handler.
 */
package com.mivaro.statistics.tools;

import com.mivaro.statistics.agent.annotation.ReplaceCallSite;
import com.mivaro.statistics.agent.annotation.TraceConstructor;
import com.mivaro.statistics.beans.CodePerfBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description JSON性能数据收集
 */
public class JSONInstrumentation {

    /**
     * A null json goes straight to the JSONObject constructor when recording is off. When
     * recording is on, it throws NullPointerException before any record is made.
     */
    @TraceConstructor
    public static JSONObject newJSONObject(String json) throws JSONException {
        if (!StatisticsUtils.needCodePerfData()) {
            return new JSONObject(json);
        }
        if (json == null) {
            throw new NullPointerException("json is null");
        }
        // The operation name is "new" for both JSONObject and JSONArray, so records from the two
        // constructors share the same tag and operation.
        CodePerfBean codePerfBean = new CodePerfBean(CodePerfBean.CodePerfType.JSON, "JSON", "new");
        codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        codePerfBean.getExtras().put("opFlag", "1");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            codePerfBean.getExtras().put("jsonExName", e.getClass().getSimpleName());
            codePerfBean.getExtras().put("jsonExInfo", e.getMessage());
            // The failure record is queued before the rethrow, and syncList sets its end mark. The
            // new JSONException carries only the prefixed message.
            syncList(codePerfBean);
            throw new JSONException("newJSONObject failure: " + e.getMessage());
        }
        syncList(codePerfBean);
        return jsonObject;
    }

    /**
     * Same flow as newJSONObject, but it builds a JSONArray and uses a "newJSONArray failure: "
     * prefix.
     */
    @TraceConstructor
    public static JSONArray newJSONArray(String json) throws JSONException {
        if (!StatisticsUtils.needCodePerfData()) {
            return new JSONArray(json);
        }
        if (json == null) {
            throw new NullPointerException("json is null");
        }
        CodePerfBean codePerfBean = new CodePerfBean(CodePerfBean.CodePerfType.JSON, "JSON", "new");
        codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        codePerfBean.getExtras().put("opFlag", "1");
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            codePerfBean.getExtras().put("jsonExName", e.getClass().getSimpleName());
            codePerfBean.getExtras().put("jsonExInfo", e.getMessage());
            syncList(codePerfBean);
            throw new JSONException("newJSONArray failure: " + e.getMessage());
        }
        syncList(codePerfBean);
        return jsonArray;
    }


    /******************************** toString操作进行监测 ****************************/
    @ReplaceCallSite(scope = "org.json.JSONObject", methodName = "toString")
    public static String toJSONString(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        if (!StatisticsUtils.needCodePerfData()) {
            return obj.toString();
        }

        CodePerfBean codePerfBean = new CodePerfBean(CodePerfBean.CodePerfType.JSON, "JSON", "toString");
        codePerfBean.getExtras().put("opFlag", "0");
        String json = obj.toString();
        // The size is counted on the produced text, so a large indent yields a larger jsonSize for
        // the same data.
        codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        syncList(codePerfBean);
        return json;
    }

    @ReplaceCallSite(scope = "org.json.JSONObject", methodName = "toString")
    public static String toJSONString(JSONObject obj, int indentSpaces) throws JSONException {
        if (obj == null) {
            return null;
        }
        if (!StatisticsUtils.needCodePerfData()) {
            return obj.toString(indentSpaces);
        }

        CodePerfBean codePerfBean = new CodePerfBean(CodePerfBean.CodePerfType.JSON, "JSON", "toString");
        codePerfBean.getExtras().put("opFlag", "0");
        String json = obj.toString(indentSpaces);
        codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        syncList(codePerfBean);
        return json;
    }


    @ReplaceCallSite(scope = "org.json.JSONArray", methodName = "toString")
    public static String toJSONString(JSONArray obj) {
        if (obj == null) {
            return null;
        }
        if (!StatisticsUtils.needCodePerfData()) {
            return obj.toString();
        }

        CodePerfBean codePerfBean = new CodePerfBean(CodePerfBean.CodePerfType.JSON, "JSON", "toString");
        codePerfBean.getExtras().put("opFlag", "0");
        String json = obj.toString();
        codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        syncList(codePerfBean);
        return json;
    }

    @ReplaceCallSite(scope = "org.json.JSONArray", methodName = "toString")
    public static String toJSONString(JSONArray obj, int indentSpaces) throws JSONException {
        if (obj == null) {
            return null;
        }
        if (!StatisticsUtils.needCodePerfData()) {
            return obj.toString(indentSpaces);
        }
        CodePerfBean codePerfBean = new CodePerfBean(CodePerfBean.CodePerfType.JSON, "JSON", "toString");
        codePerfBean.getExtras().put("opFlag", "0");
        String json = obj.toString(indentSpaces);
        codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        syncList(codePerfBean);
        return json;
    }


    /******************************** 同步到性能列表中操作 ****************************/
    public static void syncList(CodePerfBean codePerfBean) {
        if (codePerfBean == null) {
            return;
        }
        codePerfBean.markEnd();
        int size = 0;
        synchronized (SNInstrumentation.mCodePerfList) {
            size = SNInstrumentation.mCodePerfList.size();
            SNInstrumentation.mCodePerfList.add(codePerfBean);
            size += 1;
        }

        // Logging runs outside the synchronized block, so the list is not held locked during the
        // log call.
        StatLogger.logDebug("JSONData...syncList: " + codePerfBean.toString());

        // The check uses the count after the add. A list holding 100 beans becomes 101, which
        // sends message 10. It keeps sending on every later add until the list shrinks again.
        if (size > 100) {
            StatisticsService.getInstance().getHandler().sendEmptyMessage(10);
        }
    }
}

/*
 * Wraps Gson's serialize and deserialize calls so that each call can leave a JSON performance
 * record in the shared list that JSONInstrumentation.syncList fills. Every public method takes the
 * Gson receiver as its first argument and runs the matching Gson method. When
 * StatisticsUtils.needCodePerfData() is false, it only delegates. Otherwise the call runs between
 * startRecord and either finishRecord or recordException. The record carries opFlag (1 for
 * fromJson, 0 for toJson and toJsonTree), a byte size where a String input or output exists, and
 * the exception name and message on failure.
 */
package com.mivaro.statistics.tools;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;
import com.mivaro.statistics.agent.annotation.ReplaceCallSite;
import com.mivaro.statistics.beans.CodePerfBean;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * @Description Gson性能采集类
 */
public class GsonInstrumentation {

    /**
     * Deserializes a String to a Type. The record's jsonSize is taken from the input String before
     * parsing starts.
     */
    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static <T> T fromJson(Gson gson, String json, Type typeOfT) throws JsonSyntaxException {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.fromJson(json, typeOfT);
        }
        CodePerfBean codePerfBean = startRecord("fromJson", json, true);
        T ret;
        try {
            // Only JsonSyntaxException is caught. Any other runtime exception from Gson leaves the
            // record unsent.
            ret = gson.fromJson(json, typeOfT);
        } catch (JsonSyntaxException e) {
            recordException(codePerfBean, e);
            // The new exception carries the original message behind a "fromJSON failure: " prefix
            // and is built from that message only, so callers see a different exception object
            // than Gson threw.
            throw new JsonSyntaxException("fromJSON failure: " + e.getMessage());
        }
        // Null is passed because the size was already set from the input, so finishRecord leaves
        // jsonSize as it is.
        finishRecord(codePerfBean, null);
        return ret;
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) throws JsonSyntaxException {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.fromJson(json, classOfT);
        }
        CodePerfBean codePerfBean = startRecord("fromJson", json, true);
        T ret;
        try {
            ret = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            recordException(codePerfBean, e);
            throw new JsonSyntaxException("fromJSON failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
        return ret;
    }

    /**
     * Reader input has no String to measure, so this record has no jsonSize. I/O failures from the
     * reader arrive as JsonIOException and are recorded the same way as syntax errors.
     */
    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static <T> T fromJson(Gson gson, Reader json, Type typeOfT) throws JsonSyntaxException, JsonIOException {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.fromJson(json, typeOfT);
        }
        CodePerfBean codePerfBean = startRecord("fromJson", null, true);
        T ret;
        try {
            ret = gson.fromJson(json, typeOfT);
        } catch (JsonSyntaxException e) {
            recordException(codePerfBean, e);
            throw new JsonSyntaxException("fromJSON failure: " + e.getMessage());
        } catch (JsonIOException e) {
            recordException(codePerfBean, e);
            // Unlike the syntax branch, this rethrow keeps the caught exception as its cause.
            throw new JsonIOException("fromJSON failure: " + e.getMessage(), e);
        }
        finishRecord(codePerfBean, null);
        return ret;
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static <T> T fromJson(Gson gson, Reader json, Class<T> classOfT) throws JsonSyntaxException, JsonIOException {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.fromJson(json, classOfT);
        }
        CodePerfBean codePerfBean = startRecord("fromJson", null, true);
        T ret;
        try {
            ret = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            recordException(codePerfBean, e);
            throw new JsonSyntaxException("fromJSON failure: " + e.getMessage());
        } catch (JsonIOException e) {
            recordException(codePerfBean, e);
            throw new JsonIOException("fromJSON failure: " + e.getMessage(), e);
        }
        finishRecord(codePerfBean, null);
        return ret;
    }

    /**
     * A JsonElement input is already parsed, so the record has opFlag 1 and no jsonSize.
     */
    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static <T> T fromJson(Gson gson, JsonElement json, Type typeOfT) throws JsonSyntaxException {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.fromJson(json, typeOfT);
        }
        CodePerfBean codePerfBean = startRecord("fromJson", null, true);
        T ret;
        try {
            ret = gson.fromJson(json, typeOfT);
        } catch (JsonSyntaxException e) {
            recordException(codePerfBean, e);
            throw new JsonSyntaxException("fromJSON failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
        return ret;
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static <T> T fromJson(Gson gson, JsonElement json, Class<T> classOfT) throws JsonSyntaxException {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.fromJson(json, classOfT);
        }
        CodePerfBean codePerfBean = startRecord("fromJson", null, true);
        T ret;
        try {
            ret = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            recordException(codePerfBean, e);
            throw new JsonSyntaxException("fromJSON failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
        return ret;
    }

    /**
     * toJsonTree has no try block. If Gson throws here, the exception reaches the caller and no
     * record is added to the list.
     */
    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static JsonElement toJsonTree(Gson gson, Object src) {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.toJsonTree(src);
        }
        CodePerfBean codePerfBean = startRecord("toJsonTree", null, false);
        JsonElement ret = gson.toJsonTree(src);
        finishRecord(codePerfBean, null);
        return ret;
    }


    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static JsonElement toJsonTree(Gson gson, Object src, Type typeOfSrc) {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.toJsonTree(src, typeOfSrc);
        }
        CodePerfBean codePerfBean = startRecord("toJsonTree", null, false);
        JsonElement ret = gson.toJsonTree(src, typeOfSrc);
        finishRecord(codePerfBean, null);
        return ret;
    }

    /**
     * The size is measured on the produced String, so it is passed to finishRecord rather than to
     * startRecord.
     */
    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static String toJson(Gson gson, Object src) {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.toJson(src);
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        String json = gson.toJson(src);
        finishRecord(codePerfBean, json);
        return json;
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static String toJson(Gson gson, Object src, Type typeOfSrc) {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.toJson(src, typeOfSrc);
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        String json = gson.toJson(src, typeOfSrc);
        finishRecord(codePerfBean, json);
        return json;
    }

    /**
     * Output goes into the caller's Appendable, so no String exists to size and the record has no
     * jsonSize.
     */
    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static void toJson(Gson gson, Object src, Appendable writer) throws JsonIOException {
        if (!StatisticsUtils.needCodePerfData()) {
            gson.toJson(src, writer);
            return;
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        try {
            gson.toJson(src, writer);
        } catch (JsonIOException e) {
            recordException(codePerfBean, e);
            // The rethrown exception keeps the original message with a "toJson failure: " prefix
            // but does not take the caught exception as its cause.
            throw new JsonIOException("toJson failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static void toJson(Gson gson, Object src, Type typeOfSrc, Appendable writer) throws JsonIOException {
        if (!StatisticsUtils.needCodePerfData()) {
            gson.toJson(src, typeOfSrc, writer);
            return;
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        try {
            gson.toJson(src, typeOfSrc, writer);
        } catch (JsonIOException e) {
            recordException(codePerfBean, e);
            throw new JsonIOException("toJson failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static void toJson(Gson gson, Object src, Type typeOfSrc, JsonWriter writer) throws JsonIOException {
        if (!StatisticsUtils.needCodePerfData()) {
            gson.toJson(src, typeOfSrc, writer);
            return;
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        try {
            gson.toJson(src, typeOfSrc, writer);
        } catch (JsonIOException e) {
            recordException(codePerfBean, e);
            throw new JsonIOException("toJson failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
    }

    /**
     * A pre-built tree is serialized, and its output String gives the jsonSize in the same way as
     * the Object overloads.
     */
    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static String toJson(Gson gson, JsonElement jsonElement) {
        if (!StatisticsUtils.needCodePerfData()) {
            return gson.toJson(jsonElement);
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        String json = gson.toJson(jsonElement);
        finishRecord(codePerfBean, json);
        return json;
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static void toJson(Gson gson, JsonElement jsonElement, Appendable writer) throws JsonIOException {
        if (!StatisticsUtils.needCodePerfData()) {
            gson.toJson(jsonElement, writer);
            return;
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        try {
            gson.toJson(jsonElement, writer);
        } catch (JsonIOException e) {
            recordException(codePerfBean, e);
            throw new JsonIOException("toJson failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
    }

    @ReplaceCallSite(scope = "com.google.gson.Gson")
    public static void toJson(Gson gson, JsonElement jsonElement, JsonWriter writer) throws JsonIOException {
        if (!StatisticsUtils.needCodePerfData()) {
            gson.toJson(jsonElement, writer);
            return;
        }
        CodePerfBean codePerfBean = startRecord("toJson", null, false);
        try {
            gson.toJson(jsonElement, writer);
        } catch (JsonIOException e) {
            recordException(codePerfBean, e);
            throw new JsonIOException("toJson failure: " + e.getMessage());
        }
        finishRecord(codePerfBean, null);
    }

    /**
     * Closes a failed call's record. It stores the exception's simple class name and message in
     * extras, then hands the bean to syncList. syncList calls markEnd again before adding the
     * bean.
     */
    private static void recordException(CodePerfBean codePerfBean, Exception e) {
        codePerfBean.markEnd();
        codePerfBean.getExtras().put("jsonExName", e.getClass().getSimpleName());
        codePerfBean.getExtras().put("jsonExInfo", e.getMessage());
        JSONInstrumentation.syncList(codePerfBean);
    }

    /**
     * Builds the record with type JSON, library tag "GSON" and the operation name. jsonSize is set
     * only when an input String is given.
     */
    private static CodePerfBean startRecord(String methodName, String json, boolean isDeserialize) {
        CodePerfBean codePerfBean = new CodePerfBean(CodePerfBean.CodePerfType.JSON, "GSON", methodName);
        codePerfBean.getExtras().put("opFlag", "" + (isDeserialize ? 1 : 0));
        if (json != null) {
            // getBytes() uses the platform default charset. Under UTF-8, "é" counts as 2 bytes, so
            // {"a":"é"} gives jsonSize 10, while its length() is 9.
            codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        }
        return codePerfBean;
    }

    /**
     * Closes a successful call's record. A non-null json overwrites jsonSize with the output's
     * byte count before the bean is queued.
     */
    private static void finishRecord(CodePerfBean codePerfBean, String json) {
        codePerfBean.markEnd();
        if (json != null) {
            codePerfBean.getExtras().put("jsonSize", "" + json.getBytes().length);
        }
        JSONInstrumentation.syncList(codePerfBean);
    }
}

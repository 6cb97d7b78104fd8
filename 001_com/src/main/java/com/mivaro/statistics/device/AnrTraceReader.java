/*
 * Finds the trace block that belongs to the calling app in the system ANR trace file and returns
 * it as AnrInfo entries. It reads the file line by line. A dashed header line with a pid and a
 * timestamp starts a block, and the block is captured only when the line after the header contains
 * the app's package name. Captured lines are buffered until a dashed end line closes the block.
 * The caller passes the header of the last uploaded block as anrEndId, and reading stops when that
 * header is met again. The method returns null when the file is absent, and an empty list when
 * nothing matches or reading fails.
 */
package com.mivaro.statistics.device;

import android.content.Context;

import com.mivaro.statistics.beans.AnrInfo;
import com.mivaro.statistics.tools.StatLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @描述: AnrTraceReader
 */
public final class AnrTraceReader {
    /**
     * 读取ANR,传入上次上传的id，读到该id时停止
     */
    public static List<AnrInfo> readAnrTraces(final Context context, final String anrEndId) {
        // The path is fixed; no other trace location is tried.
        File file = new File("/data/anr/traces.txt");
        if (!file.exists()) {
            // Callers must tell null (no trace file) apart from an empty list (file read, but
            // nothing of ours found).
            return null;
        }
        file.setReadable(true);
        file.setWritable(true);

        // Holds the compacted timestamp from the header of the current block until its end line is
        // reached and the AnrInfo is built.
        String time = "";
        List<AnrInfo> anrInfos = new ArrayList<>();
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String input = "";
            boolean isOurInfo = false;
            StringBuffer sb = new StringBuffer();
            while ((input = br.readLine()) != null) {
                // Matches a whole header line: three or more dashes, "pid", digits, "at", a
                // yyyy-MM-dd HH:mm:ss timestamp, then three or more dashes.
                Pattern p = Pattern.compile("^-{3,} pid [0-9]+ at \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} -{3,}$", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(input);
                if (m.find()) {
                    StatLogger.logDebug("matcher:" + m.group());
                    // The whole header line is compared with anrEndId. A null anrEndId, or one
                    // shorter than two characters, turns off the early stop.
                    if (anrEndId != null && anrEndId.length() > 1) {
                        if (m.group().equals(anrEndId)) {//说明日志已经输出过了
                            break;
                        }
                    }
                    // Clears anything buffered from an earlier block, so the new block starts
                    // empty.
                    sb.setLength(0);
                    //继续判断是否是此包的日志
                    String nextLine = br.readLine();
                    if (nextLine != null) {
                        if (nextLine.contains(context.getPackageName())) {
                            isOurInfo = true;
                            String group = m.group();
                            Pattern p1 = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}", Pattern.CASE_INSENSITIVE);
                            Matcher m1 = p1.matcher(group);
                            time = "";
                            if (m1.find()) {
                                time = m1.group();
                                // Strips separators and pads with milliseconds, so "yyyy-MM-dd
                                // HH:mm:ss" becomes the 17-character string "yyyyMMddHHmmss000".
                                time = time.replace("-", "").replace(":", "").replace(" ", "") + "000";
                            }
                            sb.append(m.group() + "\n");
                            sb.append(nextLine + "\n");
                            // Skips the isOurInfo branch below, which would otherwise append the
                            // header a second time.
                            continue;
                        }

                    }
                }
                // While inside our block, every line is appended, including the end line itself.
                if (isOurInfo) {
                    Pattern p1 = Pattern.compile("^-{3,} end [0-9]+ -{3,}$", Pattern.CASE_INSENSITIVE);
                    Matcher m1 = p1.matcher(input);
                    sb.append(input + "\n");
                    if (m1.find()) {
                        AnrInfo anrInfo = new AnrInfo();
                        anrInfo.setTime(time);
                        anrInfo.setContent(sb.toString());
                        anrInfos.add(anrInfo);
                        // Reading ends as soon as the first captured block is closed by its end
                        // line.
                        break;
                    }
                }

            }

            StatLogger.logDebug("Matcher size:" + anrInfos.size());

            br.close();

        } catch (FileNotFoundException e) {
            StatLogger.logError("catchAnrInfo:FileNotFoundException", e);
        } catch (IOException e) {
            StatLogger.logError("catchAnrInfo:IOException", e);
        }
        // Holds whatever was collected before any IOException, possibly nothing.
        return anrInfos;
    }


}

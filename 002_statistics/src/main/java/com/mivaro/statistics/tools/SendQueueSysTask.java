/*
 * Background thread that retries queued performance reports. It walks the comma-separated keys
 * under "sendQueuesys" and loads each stored value. A value must split on "!@!" into exactly five
 * parts: system, run, HTTP, perf and time data. Their prefixes are stripped into the owner's
 * queued fields, and all five go to owner.uploader.sendPerfData. Empty entries and entries without
 * five parts count as done, and those without five parts are deleted. Acknowledged entries are
 * deleted too. The key list is then saved again, holding only failed and newly added keys.
 */
package com.mivaro.statistics.tools;

import java.util.ArrayList;

final class SendQueueSysTask extends Thread {
    final StatisticsManager owner;

    SendQueueSysTask(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void run() {
        String value;
        String[] keys;
        String queue = owner.store.getValue("sendQueuesys");
        // The sent flags follow the order of the key list read at the start. Keys added later fall
        // outside this array.
        boolean[] sent = new boolean[queue.split(",").length];
        int index = 0;
        while(index < sent.length) {
            keys = queue.split(",");
            value = owner.store.getValue(keys[index]);
            if(((value == null) || (value.equals("")))) {
                sent[index] = true;
            }
            else {
                String[] parts = value.split("!@!");
                // Example: a value with four "!@!"-separated parts is dropped without being
                // uploaded.
                if(parts.length != 5) {
                    sent[index] = true;
                    owner.store.deleteValue(keys[index]);
                }
                else {
                    owner.queuedAppInfo = parts[0].replace("sys_data:", "");
                    owner.queuedRunData = parts[1].replace("run_data:", "");
                    owner.queuedHttpData = parts[2].replace("http_data:", "");
                    owner.queuedPerfData = parts[3].replace("perf_data:", "");
                    owner.queuedTimeData = parts[4].replace("time_data:", "");

                    value = owner.uploader.sendPerfData(owner.queuedAppInfo, owner.queuedRunData, owner.queuedHttpData, owner.queuedPerfData, owner.queuedTimeData, owner.urlType);
                    // The shared queued fields are reset as soon as the upload call returns,
                    // whatever the outcome.
                    owner.queuedAppInfo = "";
                    owner.queuedRunData = "";
                    owner.queuedHttpData = "";
                    owner.queuedPerfData = "";
                    owner.queuedTimeData = "";
                    // A reply of "true" or "true\n" confirms delivery. Anything else leaves the
                    // entry for the next run.
                    if((value.equals("true")) || (value.equals("true\n"))) {
                        sent[index] = true;
                        owner.store.deleteValue(keys[index]);
                    }
                    else {
                        sent[index] = false;
                    }
                }
            }

            ++index;
        }

        // Keep only the entries that failed to send, plus any queued meanwhile
        keys = owner.store.getValue("sendQueuesys").split(",");
        ArrayList<String> pending = new ArrayList<String>();
        int position;
        for(position = 0; position < keys.length; ++position) {
            // Positions beyond the original length belong to keys queued during the uploads, so
            // they are carried over untouched.
            if(position < sent.length) {
                if(!sent[position]) {
                    pending.add(keys[position]);
                }
            }
            else {
                pending.add(keys[position]);
            }
        }

        String joined = "";
        for(position = 0; position < pending.size(); ++position) {
            joined = joined + "," + pending.get(position);
        }

        if(joined.length() != 0) {
            // Removes the leading comma. An empty result clears the stored list.
            joined = joined.substring(1);
        }

        owner.store.putValue("sendQueuesys", joined);
    }
}

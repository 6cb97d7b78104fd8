/*
 * Background thread that retries queued crash reports. It reads the comma-separated key list under
 * "sendQueuecrash" and loads each key's stored value. Each value is split on "!@!" into a system
 * part and a crash part and uploaded through owner.uploader.sendCrashData. Empty, malformed and
 * acknowledged entries all count as done; malformed and acknowledged ones are also deleted.
 * Finally the key list is rewritten.
 */
package com.mivaro.statistics.tools;

import java.util.ArrayList;

final class SendQueueCrashTask extends Thread {
    final StatisticsManager owner;

    SendQueueCrashTask(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void run() {
        String value;
        String[] keys;
        String queue = owner.store.getValue("sendQueuecrash");
        // One flag per key, aligned by index with the list as first read. An empty list string
        // still splits into one empty key.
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
                if(parts.length != 2) {
                    sent[index] = true;
                    owner.store.deleteValue(keys[index]);
                }
                else {
                    String sysData = parts[0].replace("sys_data:", "");
                    owner.queuedData = parts[1].replace("crash_data:", "");

                    String response = owner.uploader.sendCrashData(sysData, owner.queuedData, owner.urlType);
                    owner.queuedData = "";
                    // Only a reply of "true", with or without a trailing newline, counts as
                    // delivered. Any other reply leaves the key queued for a later run.
                    if((response.equals("true")) || (response.equals("true\n"))) {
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
        keys = owner.store.getValue("sendQueuecrash").split(",");
        ArrayList<String> pending = new ArrayList<String>();
        int position;
        for(position = 0; position < keys.length; ++position) {
            // Keys past the original count were appended during the uploads, so they are always
            // kept. Example: original a,b with b failing and c added gives b,c.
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
            // Strips the comma placed before the first kept key. If nothing is kept, an empty list
            // is stored.
            joined = joined.substring(1);
        }

        owner.store.putValue("sendQueuecrash", joined);
    }
}

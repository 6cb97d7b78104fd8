/*
 * Background thread that retries queued business-data uploads from the comma-separated key list
 * under "sendQueue". Each stored value is split on "!@!": the first part becomes
 * owner.queuedSysInfo, and the second part, if present, becomes queuedJsonInfo. Both are sent
 * through owner.uploader.sendBusinessData. Unlike the other queue tasks, no part count is
 * enforced, and any parts after the second are ignored. Empty and acknowledged entries count as
 * done, and acknowledged ones are deleted. Finally the list is rewritten with failed and newly
 * appended keys.
 */
package com.mivaro.statistics.tools;

import java.util.ArrayList;

final class SendQueueTask extends Thread {
    final StatisticsManager owner;

    SendQueueTask(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void run() {
        String value;
        String[] keys;
        String queue = owner.store.getValue("sendQueue");
        boolean[] sent = new boolean[queue.split(",").length];
        int index = 0;
        while(index < sent.length) {
            keys = queue.split(",");
            value = owner.store.getValue(keys[index]);
            if(((value == null) || (value.equals("")))) {
                sent[index] = true;
            }
            else {
                owner.queuedSysInfo = value.split("!@!")[0];
                // A value with no separator is sent with an empty JSON part. Example: "abc" sends
                // "abc" and "".
                if(value.split("!@!").length == 1) {
                    owner.queuedJsonInfo = "";
                }
                else {
                    owner.queuedJsonInfo = value.split("!@!")[1];
                }

                value = owner.uploader.sendBusinessData(owner.queuedSysInfo, owner.queuedJsonInfo, owner.urlType);
                owner.queuedSysInfo = "";
                owner.queuedJsonInfo = "";
                // Only "true" or "true\n" counts as success. Other replies keep the key queued.
                if((value.equals("true")) || (value.equals("true\n"))) {
                    sent[index] = true;
                    owner.store.deleteValue(keys[index]);
                }
                else {
                    sent[index] = false;
                }
            }

            ++index;
        }

        // Keep only the entries that failed to send, plus any queued meanwhile
        keys = owner.store.getValue("sendQueue").split(",");
        ArrayList<String> pending = new ArrayList<String>();
        int position;
        for(position = 0; position < keys.length; ++position) {
            // Keys past the original count arrived during the uploads and are always kept.
            // Example: a,b with a failing and c added stores a,c.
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
            joined = joined.substring(1);
        }

        owner.store.putValue("sendQueue", joined);
    }
}

/*
 * Groups incoming packets from several receivers that report the same event, then forwards one
 * chosen packet per event. The run loop takes packets from wlrBuffer and either starts a new
 * trigger record, appends the packet to a matching record, or drops it. A Swing timer raises a
 * flag about once per second, and the loop answers each flag by counting down every record's
 * process and guard timers. When a process timer hits zero, one packet is picked from that record
 * and put into wlrAlarmQueueBuffer. When a guard timer hits zero, the record is removed. run must
 * execute on its own thread and ends after stop is called.
 */
package se.dravavia.dm80.ipacs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsWlrMessageProcessor implements Runnable, ActionListener {
    private SttLogger logger = null;
    private IpacsServerParameters params;
    private IpacsWlrMessageBuffer wlrBuffer = null;
    private IpacsWlrMessageBuffer wlrAlarmQueueBuffer = null;
    /**
     * Volatile so that a stop call from another thread is seen by the loop in processMessages.
     */
    private volatile boolean processorStarted = false;

    private LinkedList<IpacsWlrDataRecord> wlrTriggerList = null;
    private Timer timer = null;
    /**
     * Set by the timer and cleared by the loop. Several ticks that pass while getData is waiting
     * merge into one countdown step.
     */
    private boolean wlrProcessMessagesFlag;
    private boolean tapsLiteEnabled = false;

    private final int MAX_TRIGGER_SIZE = 100;
    private final int MAX_RECEIVER_SIZE = 200;

    public IpacsWlrMessageProcessor(SttLogger logger, IpacsServerParameters params, IpacsWlrMessageBuffer wlrBuffer, IpacsWlrMessageBuffer wlrAlarmQueueBuffer) {
        this.logger = logger;
        this.params = params;
        this.wlrBuffer = wlrBuffer;
        this.wlrAlarmQueueBuffer = wlrAlarmQueueBuffer;
        this.wlrTriggerList = new LinkedList<>();

        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            // Read once at construction; if the read throws, the processor stays in RSSI-maximum
            // mode.
            this.tapsLiteEnabled = dbApi.SystemParameter(SystemParameter.Bool.TapsLite);
        } catch (SQLException e) {
            logger.error("Error reading tapsLite SystemParameter...", e);
        } finally {
            if (dbApi != null) {
                dbApi.shutdown();
            }
        }
    }

    @Override
    public void run() {
        this.log(0, "Started message processor...");
        this.processorStarted = true;
        this.timer = new Timer(1000, this);
        this.timer.start();
        // Blocks until stop clears processorStarted. The loop can take up to one buffer timebase
        // to notice, because getData may be waiting.
        this.processMessages();
        this.timer.stop();
        this.log(0, "Shutting down...");
    }

    public void stop() {
        this.processorStarted = false;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        this.wlrProcessMessagesFlag = true;
    }

    private void processMessages() {
        boolean stat;
        int triggerPos;
        // Tick handling happens only after getData returns, so countdown steps lag the timer by up
        // to the buffer's timebase.
        while (this.processorStarted) {
            IpacsWlrDataPacket wlrPacket = this.wlrBuffer.getData();
            if (wlrPacket != null) {
                this.log(4, "Got data. Fseq: " + wlrPacket.getFseq());
                triggerPos = this.scanForTriggerPos(wlrPacket);
                // No matching record exists, so this packet becomes the first entry, and the
                // reference, of a new trigger record.
                if (triggerPos < 0) {
                    this.log(0, "Adding trigger from receiver ID: " + wlrPacket.getAlarmCode() + " to the trigger list.");
                    stat = this.storeTrigger(wlrPacket);
                    if (stat) {
                        this.log(3, "Successfully added item from receiver ID: " + wlrPacket.getAlarmCode() + " to trigger list. Items in trigger list: " + this.wlrTriggerList.size());
                    } else {
                        this.log(0, "Error - failed to add item from receiver ID: " + wlrPacket.getAlarmCode() + " to the trigger list.");
                    }
                } else if (this.wlrTriggerList.get(triggerPos).processTimer <= 0) {
                    this.log(0, "Item from receiver ID: " + wlrPacket.getAlarmCode() + " was in trigger list but process timer has elapsed. Skipping message.");
                } else {
                    this.log(3, "Item from receiver ID: " + wlrPacket.getAlarmCode() + " was in trigger list and process timer is active. Checking if receiver already exists in receiver list.");
                    int receiverPos = this.scanForReceiverPos(triggerPos, wlrPacket);
                    // Without tapsLite, a second report with the same tenancy, serial number and
                    // alarm code is a duplicate. With tapsLite every report is kept so that
                    // averages use all of them.
                    if (!this.tapsLiteEnabled && receiverPos >= 0) {
                        this.log(0, "Message from receiver ID: " + wlrPacket.getAlarmCode() + " was already in the list. Message is a duplicate, dropping it.");
                    } else {
                        this.log(3, "Adding item from from receiver ID: " + wlrPacket.getAlarmCode() + " to the receiver list.");
                        stat = this.storeReceiver(triggerPos, wlrPacket);
                        if (stat) {
                            this.log(3, "Successfully added item from receiver ID: " + wlrPacket.getAlarmCode() + " to pos " + triggerPos + " receiver list. Items in receiver list: " + this.wlrTriggerList.get(triggerPos).wlrReceiverList.size());
                        } else {
                            this.log(0, "Error - failed to add item from receiver ID: " + wlrPacket.getAlarmCode() + " to the receiver list.");
                        }
                    }
                }
            }

            if (this.wlrProcessMessagesFlag) {
                this.wlrProcessMessagesFlag = false;
                this.processTriggerListTimers();
            }
        }
    }

    /**
     * The index advances only when no record is removed, because remove shifts later records down
     * one place. Example with process time 3 and guard time 10: the record is processed on tick 3,
     * further packets are skipped on ticks 4 to 9, and it is removed on tick 10.
     */
    private void processTriggerListTimers() {
        int pos = 0;
        while (pos < this.wlrTriggerList.size()) {
            if (this.wlrTriggerList.get(pos).processTimer > 0) {
                IpacsWlrDataRecord processRecord = this.wlrTriggerList.get(pos);
                --processRecord.processTimer;
                this.log(4, "Process timer[" + pos + "]: " + this.wlrTriggerList.get(pos).processTimer);
                // Processing happens exactly once, on the tick that takes processTimer from 1 to
                // 0. Later ticks skip this block because the timer is no longer positive.
                if (this.wlrTriggerList.get(pos).processTimer == 0) {
                    this.log(3, "Processing at pos: " + pos);
                    this.processTriggerItems(pos);
                }
            }

            if (this.wlrTriggerList.get(pos).guardTimer > 0) {
                IpacsWlrDataRecord guardRecord = this.wlrTriggerList.get(pos);
                --guardRecord.guardTimer;
                this.log(4, "Guard timer[" + pos + "]: " + this.wlrTriggerList.get(pos).guardTimer);
            }

            // A record whose guard timer reaches zero before its process timer is removed without
            // ever being processed.
            if (this.wlrTriggerList.get(pos).guardTimer == 0) {
                this.log(1, "Guard timer at pos: " + pos + " elapsed. Removing item from list.");
                this.wlrTriggerList.remove(pos);
            } else {
                ++pos;
            }
        }

    }

    private void processTriggerItems(int triggerPos) {
        if (triggerPos >= this.wlrTriggerList.size()) {
            this.log(0, "Error - trigger position: " + triggerPos + " out of bounds. List contains " + this.wlrTriggerList.size() + " elements. Bailing out.");
        } else {
            IpacsWlrDataRecord wlrDataRecord = this.wlrTriggerList.get(triggerPos);
            IpacsWlrDataPacket wlrPacketFromList;
            // The record always holds at least one packet, because storeTrigger creates it with
            // its first packet, so both selectors have something to return.
            if (tapsLiteEnabled) {
                wlrPacketFromList = getClosestPacketForTaps(wlrDataRecord);
            } else {
                wlrPacketFromList = getStrongestPacketRssi(wlrDataRecord);
            }
            String str = "Found receiver ID:" + wlrPacketFromList.getAlarmCode() + " ";
            str = str + "with strongest RSSI: " + wlrPacketFromList.getActRSSI() + " ";
            str = str + "Receiver serialno: " + wlrPacketFromList.getSerialNum() + " ";
            str = str + "time: " + wlrPacketFromList.getTime() + " ";
            str = str + "trigger type: " + wlrPacketFromList.getType() + " ";
            str = str + "reason: " + wlrPacketFromList.getReason() + " ";
            this.log(0, str);
            this.wlrAlarmQueueBuffer.putData(wlrPacketFromList);
        }
    }

    /**
     * Strict greater-than keeps the earliest packet on ties. Since rssiMax starts at -1, a list
     * whose RSSI values are all below zero returns the first packet.
     */
    private IpacsWlrDataPacket getStrongestPacketRssi(IpacsWlrDataRecord wlrDataRecord) {
        int pos = 0;
        int rssiMax = -1;
        for (int i = 0; i < wlrDataRecord.wlrReceiverList.size(); ++i) {
            IpacsWlrDataPacket wlrPacketFromList = wlrDataRecord.wlrReceiverList.get(i);
            int rssiVal = wlrPacketFromList.getActRSSI();
            String str = "ID:" + wlrPacketFromList.getAlarmCode() + " ";
            str = str + "RSSI: " + rssiVal + " ";
            str = str + "Receiver serialno: " + wlrPacketFromList.getSerialNum() + " ";
            str = str + "time: " + wlrPacketFromList.getTime() + " ";
            str = str + "trigger type: " + wlrPacketFromList.getType() + " ";
            str = str + "reason: " + wlrPacketFromList.getReason() + " ";
            this.log(0, str);
            if (rssiVal > rssiMax) {
                rssiMax = rssiVal;
                pos = i;
            }
        }
        return wlrDataRecord.wlrReceiverList.get(pos);
    }

    /**
     * Packets are grouped by alarm code and each group's RSSI values are averaged with integer
     * division. The first packet of the group with the highest average is returned. Example: group
     * A with 40 and 50 averages 45 and group B with 46 averages 46, so B's first packet is
     * returned.
     */
    private IpacsWlrDataPacket getClosestPacketForTaps(IpacsWlrDataRecord wlrDataRecord) {
        Map<String, List<IpacsWlrDataPacket>> groupByReciver = new HashMap<>();
        for (IpacsWlrDataPacket packet : wlrDataRecord.wlrReceiverList) {
            List<IpacsWlrDataPacket> packetsFromReceiver =
                    groupByReciver.get(packet.getAlarmCode());
            if (packetsFromReceiver != null) {
                packetsFromReceiver.add(packet);
            } else {
                List<IpacsWlrDataPacket> initList = new ArrayList<>();
                initList.add(packet);
                groupByReciver.put(packet.getAlarmCode(), initList);
            }
        }
        int biggestAvg = Integer.MIN_VALUE;
        String alarmCodeOfBiggestAvg = "";
        for (Map.Entry<String, List<IpacsWlrDataPacket>> entry : groupByReciver.entrySet()) {
            String key = entry.getKey();
            List<IpacsWlrDataPacket> value = entry.getValue();
            int sum = 0;
            for (IpacsWlrDataPacket wlrPacketFromList : value) {
                sum += wlrPacketFromList.getActRSSI();
                int rssiVal = wlrPacketFromList.getActRSSI();
                String str = "ID:" + wlrPacketFromList.getAlarmCode() + " ";
                str = str + "RSSI: " + rssiVal + " ";
                str = str + "Receiver serialno: " + wlrPacketFromList.getSerialNum() + " ";
                str = str + "time: " + wlrPacketFromList.getTime() + " ";
                str = str + "trigger type: " + wlrPacketFromList.getType() + " ";
                str = str + "reason: " + wlrPacketFromList.getReason() + " ";
                this.log(0, str);
            }
            // Each group holds at least one packet, so this division never divides by zero.
            int avg = sum / value.size();
            this.log(0, "AlarmCode: " + key + " Average: " + avg);
            // Strict greater-than means that on equal averages the group met first in HashMap
            // iteration order wins.
            if (avg > biggestAvg) {
                biggestAvg = avg;
                alarmCodeOfBiggestAvg = key;
            }
        }
        return groupByReciver.get(alarmCodeOfBiggestAvg).get(0);
    }

    /**
     * Compares the packet with the first packet of each record on tenancy, the four RP address
     * bytes, reason and alarm position, and returns the first matching index or -1.
     */
    private int scanForTriggerPos(IpacsWlrDataPacket wlrPacket) {
        int result = -1;
        boolean done = false;
        for (int pos = 0; pos < this.wlrTriggerList.size() && !done; ++pos) {
            IpacsWlrDataRecord wlrDataRecord = this.wlrTriggerList.get(pos);
            // An empty record ends the whole scan with -1, so the packet is then stored as a new
            // trigger.
            if (wlrDataRecord.wlrReceiverList.size() <= 0) {
                this.log(0, "Error - Receiver list is empty. Bailing out.");
                done = true;
            } else {
                IpacsWlrDataPacket wlrPacketFromList = wlrDataRecord.wlrReceiverList.get(0);
                boolean same = true;
                if (wlrPacket.getTenancy() != wlrPacketFromList.getTenancy()) {
                    this.log(2, "Trigger list pos " + pos + ": Tenanacy mismatch");
                    same = false;
                }

                for (int i = 0; i < 4; ++i) {
                    if (wlrPacket.getRpAddress(i) != wlrPacketFromList.getRpAddress(i)) {
                        this.log(2, "Trigger list pos " + pos + ": RP address mismatch");
                        same = false;
                    }
                }

                if (wlrPacket.getReason() != wlrPacketFromList.getReason()) {
                    this.log(2, "Trigger list pos " + pos + ": Alarm reason mismatch");
                    same = false;
                }

                if (wlrPacket.getAlarmPos() != wlrPacketFromList.getAlarmPos()) {
                    this.log(2, "Trigger list pos " + pos + ": Alarm reason mismatch");
                    same = false;
                }

                if (same) {
                    result = pos;
                    done = true;
                }
            }
        }

        return result;
    }

    /**
     * The record count is capped at 100, and a packet arriving when the cap is reached is lost.
     * The new record's guard and process countdowns come from the server parameters and count
     * timer ticks.
     */
    private boolean storeTrigger(IpacsWlrDataPacket wlrPacket) {
        boolean result = false;
        if (this.wlrTriggerList.size() >= 100) {
            this.log(0, "Error - could not store trigger, trigger list is full. Bailing out.");
        } else {
            IpacsWlrDataRecord wlrDataRecord = new IpacsWlrDataRecord(this.params.wlrGuardTime, this.params.wlrProcessTime);
            if (!wlrDataRecord.wlrReceiverList.add(wlrPacket)) {
                this.log(0, "Error - failed to store trigger info at first receiver position. Bailing out.");
            } else {
                this.log(4, "Receiver list size: " + wlrDataRecord.wlrReceiverList.size());
                if (!this.wlrTriggerList.add(wlrDataRecord)) {
                    this.log(0, "Error - failed to store trigger in trigger list. Bailing out.");
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Checks the record's packets for one that matches this packet on tenancy, serial number and
     * alarm code, and returns its index or -1.
     */
    private int scanForReceiverPos(int triggerPos, IpacsWlrDataPacket wlrPacket) {
        int result = -1;
        if (triggerPos >= this.wlrTriggerList.size()) {
            this.log(0, "Error - trigger position: " + triggerPos + " out of bounds. List contains " + this.wlrTriggerList.size() + " elements. Bailing out.");
        } else {
            IpacsWlrDataRecord wlrDataRecord = this.wlrTriggerList.get(triggerPos);
            boolean done = false;
            for (int pos = 0; pos < wlrDataRecord.wlrReceiverList.size() && !done; ++pos) {
                IpacsWlrDataPacket wlrPacketFromList = wlrDataRecord.wlrReceiverList.get(pos);
                boolean same = true;
                if (wlrPacket.getTenancy() != wlrPacketFromList.getTenancy()) {
                    this.log(2, "Receiver list pos " + pos + ": Tenanacy mismatch");
                    same = false;
                }

                this.log(3, "Serial num packet: " + wlrPacket.getSerialNum() + " list: " + wlrPacketFromList.getSerialNum());
                // The equals calls on serial number and alarm code need the incoming packet's
                // values to be non-null.
                if (!wlrPacket.getSerialNum().equals(wlrPacketFromList.getSerialNum())) {
                    this.log(2, "Receiver list pos " + pos + ": Serial number mismatch");
                    same = false;
                }

                if (!wlrPacket.getAlarmCode().equals(wlrPacketFromList.getAlarmCode())) {
                    this.log(2, "Receiver list pos " + pos + ": Alarm code mismatch");
                    same = false;
                }

                if (same) {
                    result = pos;
                    done = true;
                }
            }
        }

        return result;
    }

    private boolean storeReceiver(int triggerPos, IpacsWlrDataPacket wlrPacket) {
        boolean result = false;
        if (triggerPos >= this.wlrTriggerList.size()) {
            this.log(0, "Error - trigger position: " + triggerPos + " out of bounds. List contains " + this.wlrTriggerList.size() + " elements. Bailing out.");
        } else {
            IpacsWlrDataRecord wlrDataRecord = this.wlrTriggerList.get(triggerPos);
            // Each record holds at most 200 packets, and later reports for that event are lost.
            if (wlrDataRecord.wlrReceiverList.size() >= 200) {
                this.log(0, "Error - could not store receiver, receiver list is full. Bailing out.");
            } else if (!wlrDataRecord.wlrReceiverList.add(wlrPacket)) {
                this.log(0, "Error - failed to store record in receiver list. Bailing out.");
            } else {
                this.log(3, "Receiver list size after add operation: " + wlrDataRecord.wlrReceiverList.size());
                result = true;
            }
        }

        return result;
    }

    private void msDelay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            this.log(0, "Error - msDelay() terminated prematurely due to interruption.");
        }

    }

    /**
     * Every message is written at debug level with the class name as prefix, whatever level is
     * passed.
     */
    private void log(int level, String message) {
        this.logger.debug("IpacsWlrMessageProcessor: " + message);
    }

    /**
     * Holds the packets collected for one event, with its first packet as the match reference. The
     * two countdowns are whole timer ticks, decremented only in processTriggerListTimers.
     */
    private class IpacsWlrDataRecord {
        private int guardTimer;
        private int processTimer;
        private LinkedList<IpacsWlrDataPacket> wlrReceiverList;

        private IpacsWlrDataRecord(int guardTimer, int processTimer) {
            this.guardTimer = guardTimer;
            this.processTimer = processTimer;
            this.wlrReceiverList = new LinkedList<>();
        }

    }
}

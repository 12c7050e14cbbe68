/*
 * A fixed-size ring buffer that hands data packets from producer threads to a consumer thread.
 * putData stores at the slot after tail and getData reads from the slot after head, both
 * synchronized on the buffer. A getData caller on an empty buffer waits up to timebase
 * milliseconds and returns null if nothing arrives.
 */
package se.dravavia.dm80.ipacs;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsWlrMessageBuffer {
    private SttLogger logger;
    private String name;
    private IpacsWlrDataPacket[] array;
    private int maxQueueSize;
    /**
     * head is the slot last read and tail the slot last written, so head == tail means empty and
     * one slot always stays unused.
     */
    private int head = 0;
    private int tail = 0;
    private int timebase;

    public IpacsWlrMessageBuffer(SttLogger logger, String name, int maxSize, int timebase) {
        this.logger = logger;
        this.name = name;
        this.maxQueueSize = maxSize;
        this.timebase = timebase;
        this.array = new IpacsWlrDataPacket[maxSize];
    }

    synchronized public boolean putData(IpacsWlrDataPacket packet) {
        boolean stat = false;
        // With maxSize 4 and an empty buffer, puts land in slots 1, 2 and 3, and a fourth computes
        // slot 0, which equals head, so the buffer reports full after three.
        int tmp = (this.tail + 1) % this.maxQueueSize;
        if (tmp != this.head) {
            this.log(3, "Storing WLR data packet at pos: " + tmp);
            this.array[tmp] = packet;
            this.tail = tmp;
            stat = true;
        } else {
            this.log(0, "Buffer is full!");
        }

        // Wakes any getData caller blocked in wait, even when the packet was rejected.
        notifyAll();
        return stat;
    }

    synchronized public IpacsWlrDataPacket getData() {
        IpacsWlrDataPacket packet = null;
        int ptr;
        if (this.head == this.tail) {
            // Wait up to one timebase for new data to arrive
            try {
                // wait(0) would block until notified, so a timebase of zero or less makes getData
                // return at once instead.
                if (this.timebase > 0) {
                    this.wait(this.timebase);
                }
            } catch (InterruptedException e) {
            }
        }

        // The emptiness check is repeated because the wait may end by timeout or interrupt with
        // nothing stored.
        if (this.head != this.tail) {
            ptr = (this.head + 1) % this.maxQueueSize;
            packet = this.array[ptr];
            // The slot is cleared so the buffer keeps no reference to a packet already handed out.
            this.array[ptr] = null;
            this.head = ptr;
        }

        return packet;
    }

    private void log(int level, String message) {
        if (!"".equals(this.name)) {
            this.logger.debug("IpacsWlrMessageBuffer[" + this.name + "]: " + message);
        } else {
            this.logger.debug("IpacsWlrMessageBuffer: " + message);
        }

    }

}

/*
 * Stand-in for the unavailable video engine (com.lansosdk): the encode thread of MicLine and
 * MicRecorder. It hands the captured PCM blocks of the queue to write() until the capture
 * thread's end mark (an empty block).
 */
package com.lansosdk.box;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

abstract class PcmDrainThread extends Thread {

    private final LinkedBlockingQueue queue;

    PcmDrainThread(String name, LinkedBlockingQueue queue) {
        super(name);
        this.queue = queue;
    }

    abstract void write(byte[] data);

    @Override
    public void run() {
        while (true) {
            Object item;
            try {
                item = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (item == null) {
                continue;
            }
            byte[] data = (byte[]) item;
            if (data.length == 0) {
                break;
            }
            write(data);
        }
    }
}

/*
 * Drives a BackgroundThreadService with run() on the main thread: one Ticker worker and two Flaky
 * workers sleep half a second per call, and Flaky's failures give the printed report errors to
 * show. A helper thread waits 3 seconds, clears the run mark and interrupts main so run() returns
 * and main ends.
 */
package cog.support.services.thread.example;

import cog.support.services.thread.BackgroundThreadService;
import cog.support.services.thread.IThreadService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers two services on a named group, runs it with its monitor report for a few seconds,
 * then stops it from another thread.
 */
public class Example {

    /** Works for half a second on each call. */
    static class Ticker implements IThreadService {
        /**
         * Not final because the IThreadService setters may change them.
         */
        private String name;
        private int count;

        Ticker(String name, int count) {
            this.name = name;
            this.count = count;
        }
        @Override
        public void work() throws Exception {
            Thread.sleep(500);
        }
        @Override
        public String workName() {
            return name;
        }
        @Override
        public void workName(String name) {
            this.name = name;
        }
        @Override
        public int maxRunCount() {
            return count;
        }
        @Override
        public void maxRunCount(int count) {
            this.count = count;
        }
    }

    /** Fails on every other call. */
    static class Flaky extends Ticker {
        private final AtomicInteger calls = new AtomicInteger();

        Flaky(String name, int count) {
            super(name, count);
        }
        @Override
        public void work() throws Exception {
            super.work();
            int call = calls.incrementAndGet();
            // The counter is shared by Flaky's two workers, so calls 2, 4 and so on fail,
            // whichever worker makes them.
            if (call % 2 == 0) {
                throw new IllegalStateException("call " + call + " failed");
            }
        }
    }

    public static void main(String[] args) {
        BackgroundThreadService services = new BackgroundThreadService("ExampleServices", new Ticker("ticker", 1));
        services.addThreadServices(new Flaky("flaky", 2));
        Thread main = Thread.currentThread();
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // If interrupted early, the helper returns without stopping the group.
                return;
            }
            // The mark is cleared before the interrupt, so main, woken from any wait, finds the
            // loop ended.
            services.setRunMark(false);
            main.interrupt();
        }).start();
        services.run();
    }
}

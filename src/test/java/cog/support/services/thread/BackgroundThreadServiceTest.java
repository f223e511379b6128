/*
 * Exercises BackgroundThreadService and ThreadWork with CountingService stubs that record every
 * work() call and the name of each calling thread, so tests can count workers, check their thread
 * names and see whether they stopped. waitFor, assertStopped and report carry the timing: tests
 * poll for an effect instead of sleeping a fixed time. Each test that starts workers stops them in
 * a finally block, so a failed assertion does not leave threads running into later tests.
 */
package cog.support.services.thread;

import cog.support.services.thread.work.ThreadWork;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class BackgroundThreadServiceTest {

    /** Counts its work() calls and the threads that make them; throws on each call if failing. */
    static class CountingService implements IThreadService {
        /**
         * Atomic and concurrent because several workers call work() at once; threads holds
         * distinct names, so a count of 3 gives size 3 once every worker has run.
         */
        final AtomicInteger calls = new AtomicInteger();
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        final String name;
        final int count;
        final boolean failing;

        CountingService(String name, int count, boolean failing) {
            this.name = name;
            this.count = count;
            this.failing = failing;
        }
        @Override
        public void work() throws Exception {
            calls.incrementAndGet();
            threads.add(Thread.currentThread().getName());
            // Sleeping a millisecond per call slows the loop and gives an interrupt a point where
            // work() throws InterruptedException.
            Thread.sleep(1);
            if (failing) {
                throw new IllegalStateException("failed");
            }
        }
        @Override
        public String workName() {
            return name;
        }
        /**
         * The setters ignore their argument, so name and count stay as given to the constructor.
         */
        @Override
        public void workName(String name) {
        }
        @Override
        public int maxRunCount() {
            return count;
        }
        @Override
        public void maxRunCount(int count) {
        }
    }

    /**
     * Polls every 5 ms and fails with "timed out" after 5 seconds, so a hung case fails instead of
     * blocking the run.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Asserts that no worker calls work() any more. */
    static void assertStopped(CountingService service) throws InterruptedException {
        // The first sleep lets a call already under way finish; after that the count must not
        // change over 100 ms.
        Thread.sleep(50);
        int calls = service.calls.get();
        Thread.sleep(100);
        assertEquals(calls, service.calls.get());
    }

    /** Runs the group on another thread until its first report, stops it and returns the report. */
    static String report(BackgroundThreadService group) throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each println reach the captured buffer at once, so the poll below sees
        // text as it is written.
        System.setOut(new PrintStream(captured, true));
        Thread runner = new Thread(group::run);
        try {
            runner.start();
            // Output ending in a dash followed by a blank line with CRLF endings is taken as one
            // complete report.
            waitFor(() -> captured.toString().endsWith("-\r\n\r\n"));
        } finally {
            // The run mark is cleared first so the loop exits, then the runner is interrupted to
            // wake it; stdout is restored in finally even if waiting timed out.
            group.setRunMark(false);
            runner.interrupt();
            runner.join(5000);
            System.setOut(out);
        }
        // If run() has not returned within the 5-second join, the test fails here.
        assertFalse("run() returned", runner.isAlive());
        return captured.toString();
    }

    @Test
    public void laterServiceWithSameNameReplacesEarlier() throws Exception {
        // Both services share the name "same"; the test expects the later one to replace the
        // earlier, so first is never called.
        CountingService first = new CountingService("same", 1, false);
        CountingService second = new CountingService("same", 1, false);
        BackgroundThreadService group = new BackgroundThreadService("group", first);
        group.addThreadServices(second);
        group.runThread();
        try {
            waitFor(() -> second.calls.get() > 0);
        } finally {
            group.stopThread();
        }
        assertEquals(0, first.calls.get());
    }

    @Test
    public void runReportsEveryWorkerAndStopsThemOnReturn() throws Exception {
        CountingService service = new CountingService("svc", 2, false);
        String report = report(new BackgroundThreadService("reported", service));
        // A maxRunCount of 2 should appear as two report entries, svc(0) and svc(1).
        assertTrue(report, report.contains("  reported service run log"));
        assertTrue(report, report.contains(" > thread run count   : 2"));
        assertTrue(report, report.contains("  svc(0) service"));
        assertTrue(report, report.contains("  svc(1) service"));
        assertStopped(service);
    }

    @Test
    public void nullOrEmptyNameReportsAsDefaultServices() throws Exception {
        // Both null and "" should fall back to the name DefaultServices.
        assertTrue(report(new BackgroundThreadService(null)).contains("  DefaultServices service run log"));
        assertTrue(report(new BackgroundThreadService("")).contains("  DefaultServices service run log"));
    }

    @Test
    public void runThreadStartsMaxRunCountNamedWorkers() throws Exception {
        CountingService service = new CountingService("svc", 3, false);
        BackgroundThreadService group = new BackgroundThreadService("group", service);
        group.runThread();
        try {
            waitFor(() -> service.threads.size() == 3);
        } finally {
            group.stopThread();
        }
        for (String thread : service.threads) {
            // Each worker thread name should be background-N-thread-M followed by the service
            // name.
            assertTrue(thread, thread.matches("background-\\d+-thread-\\d+-svc"));
        }
    }

    @Test
    public void stopThreadStopsWorkersAndRefusesNewOnes() throws Exception {
        CountingService service = new CountingService("svc", 2, false);
        BackgroundThreadService group = new BackgroundThreadService("group", service);
        group.runThread();
        try {
            waitFor(() -> service.calls.get() > 0);
        } finally {
            group.stopThread();
        }
        assertStopped(service);
        // Once stopped, the group must refuse a restart with RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, group::runThread);
    }

    @Test
    public void addThreadServicesAndStartStartsItsWorkersAtRunTime() throws Exception {
        CountingService running = new CountingService("running", 1, false);
        CountingService added = new CountingService("added", 2, false);
        // A maxRunCount of 0 should start no worker, so none.calls stays 0.
        CountingService none = new CountingService("none", 0, false);
        BackgroundThreadService group = new BackgroundThreadService("group", running);
        group.runThread();
        try {
            group.addThreadServicesAndStart(added);
            group.addThreadServicesAndStart(none);
            waitFor(() -> added.threads.size() == 2);
        } finally {
            group.stopThread();
        }
        assertStopped(added);
        assertEquals(0, none.calls.get());
    }

    @Test
    public void workerCountsFailuresAndGoesOn() throws Exception {
        CountingService service = new CountingService("failing", 1, true);
        // Each call throws; the worker should count each failure in getError and keep looping.
        ThreadWork work = new ThreadWork("worker", service);
        work.threadStart();
        try {
            waitFor(() -> work.getError() >= 2);
        } finally {
            work.threadStop();
            work.join(5000);
        }
        assertTrue(work.getLastRunTime() > 0);
        // Compared after join, so every counted error matches a finished call.
        assertEquals(work.getError(), service.calls.get());
    }

    @Test
    public void workerOnItsOwnThreadStartsOnceAndStops() throws Exception {
        CountingService service = new CountingService("own", 1, false);
        // Built without a service, which setThreadService supplies before start; the thread name
        // becomes "worker-own", the worker name plus "-" plus the service name.
        ThreadWork work = new ThreadWork("worker");
        work.setThreadService(service);
        work.threadStart();
        try {
            waitFor(() -> service.calls.get() > 0);
            assertThrows(IllegalThreadStateException.class, work::threadStart);
        } finally {
            work.threadStop();
            work.join(5000);
        }
        assertFalse(work.isAlive());
        assertEquals("worker-own", service.threads.iterator().next());
    }
}

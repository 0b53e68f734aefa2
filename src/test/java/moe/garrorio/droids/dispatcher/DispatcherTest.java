/*
 * Checks both dispatchers against the same contract under Robolectric. Posting before start
 * throws, and tasks run on the dispatcher's named threads. An id stays visible to has() until its
 * task has run, delays follow the shadow clock, and queued tasks leave in priority order. Helpers
 * register each dispatcher and each scheduler HandlerThread so tearDown can stop them. block()
 * pins a one-thread dispatcher so that later posts queue up and their order can be observed.
 */
package moe.garrorio.droids.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    private final List<Task.Dispatcher> mDispatchers = new ArrayList<>();
    private final List<HandlerThread> mSchedulerThreads = new ArrayList<>();
    /**
     * This is captured when the test object is built, because checkTracksIds replaces the
     * process-wide handler and tearDown must put it back.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
        for (Task.Dispatcher dispatcher : mDispatchers) {
            dispatcher.shutdown();
        }
        for (HandlerThread thread : mSchedulerThreads) {
            thread.quit();
        }
    }

    /**
     * Registering the dispatcher before start means tearDown shuts it down even if a later
     * assertion fails.
     */
    private <T extends Task.Dispatcher> T started(final T dispatcher) {
        mDispatchers.add(dispatcher);
        dispatcher.start();
        return dispatcher;
    }

    /**
     * Each call starts a new HandlerThread whose looper receives the delayed posts. tearDown quits
     * it.
     */
    private Looper schedulerLooper() {
        HandlerThread thread = new HandlerThread("test-scheduler");
        mSchedulerThreads.add(thread);
        thread.start();
        return thread.getLooper();
    }

    private static void await(final CountDownLatch latch) throws InterruptedException {
        // Fails the test after 5 seconds instead of hanging when a task never runs.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /** A task that records its name on the thread that runs it. */
    private static Runnable recorder(final List<String> record, final String name,
            final CountDownLatch done) {
        return () -> {
            record.add(name + "@" + Thread.currentThread().getName());
            done.countDown();
        };
    }

    /** Holds the dispatcher's only thread until the returned latch opens. */
    private static CountDownLatch block(final Task.Dispatcher dispatcher) throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        dispatcher.post(() -> {
            started.countDown();
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the worker can see that the dispatcher is
                // stopping.
                Thread.currentThread().interrupt();
            }
        });
        await(started);
        return gate;
    }

    @Test
    public void executorDispatcherRunsOnItsPoolAndDropsPostsAfterShutdown() throws Exception {
        ExecutorDispatcher dispatcher = new ExecutorDispatcher(2);
        mDispatchers.add(dispatcher);
        assertFalse(dispatcher.isRunning());
        try {
            // A dispatcher that has not started is expected to reject posts with
            // IllegalStateException.
            dispatcher.post(() -> { });
            fail("post before start");
        } catch (IllegalStateException expected) {
        }

        dispatcher.start();
        assertTrue(dispatcher.isRunning());
        List<String> record = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(1);
        dispatcher.post(recorder(record, "a", done));
        await(done);
        // One thread has been used so far, so the name is expected to end in #1.
        assertEquals(Arrays.asList("a@ExecutorDispatcher #1"), record);

        dispatcher.shutdown();
        assertFalse(dispatcher.isRunning());
        CountDownLatch dropped = new CountDownLatch(1);
        dispatcher.post(recorder(record, "late", dropped));
        // Once the pool has terminated, a count still at 1 shows that the post made after shutdown
        // never ran.
        assertTrue(dispatcher.getExecutor().awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(1, dropped.getCount());
    }

    @Test
    public void threadDispatcherRunsOnItsThreadsAndKeepsDelayedTasksOverShutdown()
            throws Exception {
        ThreadDispatcher dispatcher = new ThreadDispatcher(2);
        mDispatchers.add(dispatcher);
        try {
            dispatcher.post(() -> { });
            fail("post before start");
        } catch (IllegalStateException expected) {
        }

        dispatcher.start();
        List<String> record = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(1);
        dispatcher.post(recorder(record, "a", done));
        await(done);
        assertTrue(record.get(0).startsWith("a@ThreadDispatcher #"));

        Looper looper = schedulerLooper();
        dispatcher.attach(new Handler(looper));
        CountDownLatch delayed = new CountDownLatch(1);
        // The task is posted with a 1000 ms delay, then the dispatcher is shut down before the
        // delay ends.
        dispatcher.postDelay(delayed::countDown, 1000);
        dispatcher.shutdown();
        assertFalse(dispatcher.isRunning());
        // The interrupted threads end before the delay does.
        Thread.sleep(200);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // This runs every message on the scheduler looper that is now due.
        shadowOf(looper).idle();
        // The due task must not run while the dispatcher is stopped.
        assertFalse(delayed.await(200, TimeUnit.MILLISECONDS));

        // After a restart the task kept from the delayed post runs, so a delayed post survives
        // shutdown.
        dispatcher.start();
        await(delayed);
    }

    private void checkTracksIds(final Task.Dispatcher dispatcher) throws Exception {
        assertFalse(dispatcher.has(1));
        CountDownLatch gate = block(dispatcher);
        Runnable task = () -> { };
        // The same runnable is posted under id 7 and under id 8. After it runs, both ids must be
        // gone, which matches TaskTracker.remove clearing every key for that runnable.
        dispatcher.post(7, task);
        dispatcher.postDelay(8, task, 0);
        // A task that throws drops its id and leaves the thread to run the next task.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        // The exception this task throws reaches the default handler, and the empty handler set
        // just above keeps it from failing the test.
        dispatcher.post(9, () -> {
            throw new IllegalStateException("task fails");
        });
        assertTrue(dispatcher.has(7));
        assertTrue(dispatcher.has(8));
        assertTrue(dispatcher.has(task));
        // Id 1 was never posted, so it must stay false.
        assertFalse(dispatcher.has(1));

        gate.countDown();
        // Runs after the tracked task, on the same and only thread.
        CountDownLatch after = new CountDownLatch(1);
        dispatcher.postDelay(after::countDown, 0);
        await(after);
        assertFalse(dispatcher.has(7));
        assertFalse(dispatcher.has(8));
        assertFalse(dispatcher.has(9));
        assertFalse(dispatcher.has(task));
    }

    @Test
    public void hasTellsWhetherAnIdIsStillWaiting() throws Exception {
        // Each dispatcher has one thread, so block() stops all work and the ids are still pending
        // when has() is checked.
        checkTracksIds(started(new ExecutorDispatcher(1)));
        checkTracksIds(started(new ThreadDispatcher(1)));
    }

    private void checkDelays(final Task.Dispatcher dispatcher) throws Exception {
        Looper looper = schedulerLooper();
        dispatcher.attach(new Handler(looper));
        CountDownLatch delayed = new CountDownLatch(1);
        dispatcher.postDelay(delayed::countDown, 1000);
        // A scheduled time greater than zero shows that the post went to the attached looper
        // rather than running at once.
        assertTrue(shadowOf(looper).getNextScheduledTaskTime().toMillis() > 0);
        // At 999 ms the delay has not yet ended. One more millisecond reaches exactly 1000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        shadowOf(looper).idle();
        assertFalse(delayed.await(200, TimeUnit.MILLISECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        await(delayed);

        CountDownLatch negative = new CountDownLatch(1);
        // A negative delay runs without the clock being moved.
        dispatcher.postDelay(negative::countDown, -1000);
        await(negative);
    }

    @Test
    public void postDelayRunsWhenTheDelayEnds() throws Exception {
        checkDelays(started(new ExecutorDispatcher(1)));
        checkDelays(started(new ThreadDispatcher(1)));
    }

    /**
     * Builds a Task with the given priority that records its name through recorder.
     */
    private static Task task(final List<String> record, final String name, final int priority,
            final CountDownLatch done) {
        final Runnable recorder = recorder(record, name, done);
        return new Task() {
            @Override
            public int getPriority() {
                return priority;
            }

            @Override
            public void run() {
                recorder.run();
            }
        };
    }

    private void checkPriority(final Task.Dispatcher dispatcher) throws Exception {
        List<String> record = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(5);
        CountDownLatch gate = block(dispatcher);
        // The priorities are -1, 0 for the plain task, 5, 3 and 5. The expected order is high1,
        // then high2 (the tie goes to whichever was posted first), then mid, plain and low.
        dispatcher.post(task(record, "low", -1, done));
        dispatcher.post(recorder(record, "plain", done));
        dispatcher.post(task(record, "high1", 5, done));
        dispatcher.post(task(record, "mid", 3, done));
        dispatcher.post(task(record, "high2", 5, done));
        gate.countDown();
        await(done);
        List<String> names = new ArrayList<>();
        for (String entry : record) {
            // Strips the thread name after the '@' so that only the order is compared.
            names.add(entry.substring(0, entry.indexOf('@')));
        }
        assertEquals(Arrays.asList("high1", "high2", "mid", "plain", "low"), names);
    }

    @Test
    public void queuedTasksRunHighestPriorityFirst() throws Exception {
        checkPriority(started(new ExecutorDispatcher(1)));
        checkPriority(started(new ThreadDispatcher(1)));
    }

    @Test
    public void attachedExecutorRunsPostsBeforeStart() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Attaching an executor is expected to make the dispatcher running without start, and to
        // use that executor.
        ExecutorDispatcher dispatcher = new ExecutorDispatcher(1).attach(executor);
        mDispatchers.add(dispatcher);
        assertTrue(dispatcher.isRunning());
        assertSame(executor, dispatcher.getExecutor());

        List<String> record = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(1);
        dispatcher.post(recorder(record, "a", done));
        await(done);
        // Executors.newSingleThreadExecutor names its threads "pool-N-thread-M".
        assertTrue(record.get(0).startsWith("a@pool-"));
        // Calling start after an executor has been attached must keep that same executor.
        dispatcher.start();
        assertSame(executor, dispatcher.getExecutor());
    }
}

/*
 * Runs one scenario on an ExecutorDispatcher and on a ThreadDispatcher, each with two threads.
 * Four tasks are posted while a latch holds them back, and has() is printed before and after they
 * run. After the dispatcher shuts down, isRunning() is printed. The "ran" lines appear in the
 * order the tasks finished, and with two threads that can differ from priority order.
 */
package moe.garrorio.droids.dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses both dispatchers as a caller does, and prints what happens. Robolectric's runner stands in
 * for the device; advancing its clock for the delayed post is the host's part. Run it alone with
 * {@code mvn -q test -Dtest=DispatcherExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherExample {

    @Test
    public void run() throws InterruptedException {
        show(new ExecutorDispatcher(2));
        show(new ThreadDispatcher(2));
    }

    private static void show(final Task.Dispatcher dispatcher) throws InterruptedException {
        final String kind = dispatcher.getClass().getSimpleName() + ": ";
        // The tasks wait for this, so has() is read while they are still pending.
        final CountDownLatch go = new CountDownLatch(1);
        // The count is four: the plain task, the high task, the low task and the delayed one.
        final CountDownLatch done = new CountDownLatch(4);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

        class Named implements Task {
            private final String mName;
            private final int mPriority;

            Named(final String name, final int priority) {
                mName = name;
                mPriority = priority;
            }

            @Override
            public int getPriority() {
                return mPriority;
            }

            @Override
            public void run() {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                ran.add(mName + " ran on " + Thread.currentThread().getName());
                done.countDown();
            }
        }

        dispatcher.start();
        // A plain runnable, not a Task: it counts as priority 0.
        dispatcher.post(() -> new Named("plain", 0).run());
        dispatcher.post(1, new Named("high (id 1, priority 10)", 10));
        dispatcher.post(2, new Named("low (id 2, priority 1)", 1));
        dispatcher.postDelay(new Named("delayed (500 ms)", 0), 500);
        System.out.println(kind + "has(1) = " + dispatcher.has(1) + ", has(2) = " + dispatcher.has(2));

        go.countDown();
        // This moves Robolectric's clock forward by exactly the 500 ms the delayed post waits for.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // The result of await is ignored, so after a timeout whatever has run is still printed.
        done.await(5, TimeUnit.SECONDS);
        for (String line : ran) {
            System.out.println(kind + line);
        }
        System.out.println(kind + "has(1) = " + dispatcher.has(1) + ", has(2) = " + dispatcher.has(2));

        dispatcher.shutdown();
        System.out.println(kind + "isRunning() = " + dispatcher.isRunning());
    }
}

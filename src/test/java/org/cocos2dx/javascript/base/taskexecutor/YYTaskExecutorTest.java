/*
 * Tests YYTaskExecutor under Robolectric. Delayed pool tasks are scheduled through the main
 * looper, and callbacks come back on the main thread. Main-thread posts and idle runnables can be
 * removed, and serial queues run one task at a time and survive failures and removals. The looper
 * thread reuses its handler until stopped, and the core count comes from the cpu folders.
 * Main-looper time only moves when the test idles it, so delays can be checked to the millisecond.
 */
package org.cocos2dx.javascript.base.taskexecutor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.javascript.Poll;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    /**
     * Records what ran. It is copy-on-write, so pool and main threads can add while the test
     * reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void delayedTaskRunsOnThePoolThenItsCallbackOnTheMainThread() {
        YYTaskExecutor.execute(() -> events.add("task main=" + YYTaskExecutor.isMainThread()),
                () -> events.add("callback main=" + YYTaskExecutor.isMainThread()), 500);
        Runnable removed = () -> events.add("removed");
        YYTaskExecutor.execute(removed, 600, YYTaskExecutor.THREAD_PRIORITY_LOW);
        YYTaskExecutor.removeTask(removed);
        // The last task scheduled on the main looper is due exactly 500 ms from now. This shows
        // the 600 ms task was removed and the 500 ms delay is held there.
        assertEquals(SystemClock.uptimeMillis() + 500, shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis());

        // At 499 ms nothing has run; the next millisecond releases the task to the pool.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(events.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // The task runs off the main thread, and its callback comes back to the main thread; Poll
        // idles the looper so the callback can run.
        Poll.until(() -> events.size() == 2);
        assertEquals(Arrays.asList("task main=false", "callback main=true"), events);
    }

    @Test
    public void mainThreadPostsRemovalsAndIdleRunnables() {
        YYTaskExecutor.postToMainThread(() -> events.add("posted main=" + YYTaskExecutor.isMainThread()), 100);
        Runnable removed = () -> events.add("removed");
        YYTaskExecutor.postToMainThread(removed, 100);
        YYTaskExecutor.removeRunnableFromMainThread(removed);
        // The idle runnable runs when the main looper has nothing else to do, here right after the
        // 100 ms post.
        YYTaskExecutor.postIdleRunnableToMainThread(() -> events.add("idle"));

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("posted main=true", "idle"), events);
        // Eleven more seconds add nothing: the idle runnable ran only once, and the removed post
        // never runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("posted main=true", "idle"), events);
    }

    @Test
    public void idleRunnableRunsOnceAfterTenSecondsWhenNothingElseRuns() {
        Runnable removed = () -> events.add("removed");
        // Removing an idle runnable before it runs cancels it.
        YYTaskExecutor.postIdleRunnableToMainThread(removed);
        YYTaskExecutor.removeRunnableFromMainThread(removed);
        YYTaskExecutor.postIdleRunnableToMainThread(() -> events.add("idle"));
        // With no other work, the idle runnable waits about ten seconds, so at 9999 ms it hasn't
        // run yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertTrue(events.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("idle"), events);
    }

    @Test
    public void queueRunsItsTasksOneAtATimeInOrder() {
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        for (int i = 1; i <= 4; i++) {
            String name = "task" + i;
            queue.execute(() -> {
                // Tracks the most tasks running at once; a final value of 1 shows that no two
                // queue tasks overlapped.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                events.add(name);
                running.decrementAndGet();
            }, () -> events.add("done"), i == 2 ? 100 : 0);
        }
        Runnable removed = () -> events.add("removed");
        queue.execute(removed, 50);
        queue.removeTask(removed);

        // Six events are expected: three tasks and their callbacks, while task2 still waits for
        // main-looper time.
        Poll.until(() -> events.size() == 6);
        // Advancing 100 ms releases task2, which brings the total to eight events.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Poll.until(() -> events.size() == 8);
        // Queue order follows when each task becomes due, not when it was added.
        assertEquals(Arrays.asList("task1", "task3", "task4", "task2"), events.stream().filter(e -> !e.equals("done")).toList());
        assertEquals(1, most.get());
    }

    @Test
    public void queueGoesOnAfterATaskThrows() {
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        // The thrown exception must not stall the queue, so the next task still runs.
        queue.execute(() -> {
            throw new IllegalStateException("task fails");
        }, 0);
        queue.execute(() -> events.add("after the failure"), 0);
        Poll.until(() -> events.size() == 1);
    }

    @Test
    public void queueGoesOnWhenItsHeadIsRemovedBeforeThePoolStartsIt() {
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        CountDownLatch release = new CountDownLatch(1);
        try {
            // more blocking tasks than the pool has threads, ahead of the queue's head by priority,
            // so the head waits in the pool
            for (int i = 0; i < 40; i++) {
                // Forty high-priority blockers are more than the pool's threads, so the queue's
                // head has to wait in the pool.
                YYTaskExecutor.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }, 0, YYTaskExecutor.THREAD_PRIORITY_HIGH);
            }
            Runnable head = () -> events.add("removed head");
            queue.execute(head, 0);
            queue.execute(() -> events.add("next"), 0);
            // Removing the head while it waits must still let the next task in the queue run.
            queue.removeTask(head);
        } finally {
            // In finally, so the blocked pool threads are released even if a step above throws.
            release.countDown();
        }
        Poll.until(() -> events.size() == 1);
        assertEquals(Arrays.asList("next"), events);
    }

    @Test
    public void looperThreadRunsRunnableExWithItsArgument() {
        Handler handler = YYTaskExecutor.getLooperThreadHandler();
        // The same handler comes back until stopLooperThreadHandler is called.
        assertSame(handler, YYTaskExecutor.getLooperThreadHandler());
        YYTaskExecutor.RunnableEx runnable = new YYTaskExecutor.RunnableEx() {
            @Override
            public void run() {
                events.add(getArg() + " on " + Thread.currentThread().getName());
            }
        };
        // setArg stores a value that run reads back through getArg.
        runnable.setArg("arg");
        handler.post(runnable);
        Poll.until(() -> events.size() == 1);
        // The runnable runs on the thread named SubThreadHandler, not on the pool or the main
        // thread.
        assertEquals("arg on SubThreadHandler", events.get(0));

        YYTaskExecutor.stopLooperThreadHandler();
        // After a stop, the next get makes a fresh handler.
        assertNotSame(handler, YYTaskExecutor.getLooperThreadHandler());
        // Stops the handler made by the get above, so it doesn't outlive the test.
        YYTaskExecutor.stopLooperThreadHandler();
    }

    @Test
    public void cpuCoreCountIsTheNumberOfCpuFolders() {
        // Counts folders named cpu followed by digits; the expected count is at least 1.
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles(f -> f.getName().matches("cpu[0-9]+"));
        assertEquals(Math.max(1, cpus.length), HardwareUtil.getCpuCoreCount());
    }
}

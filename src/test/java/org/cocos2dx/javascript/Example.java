/*
 * Runs the library end to end as an app would. It sets the runtime context, starts file logging in
 * a temp folder, logs at four levels, runs tasks on the pool and on a serial queue, and prints the
 * log files and a GUID. The counter and Poll wait for the three task callbacks and for the flushed
 * text to reach disk, because both happen on other threads.
 */
package org.cocos2dx.javascript;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.javascript.base.RuntimeContext;
import org.cocos2dx.javascript.base.logger.MLog;
import org.cocos2dx.javascript.base.taskexecutor.IQueueTaskExecutor;
import org.cocos2dx.javascript.base.taskexecutor.YYTaskExecutor;
import org.cocos2dx.javascript.guid.GuidFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app does with the library: run with mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        File dir = Files.createTempDirectory("logs").toFile();
        // Passing null options takes the logger's defaults.
        MLog.initialize(dir.getPath(), null);

        MLog.debug("Example", "starting in %s", dir);
        MLog.info("Example", "hello %s", "world");
        MLog.warn("Example", "a warning");
        MLog.error("Example", "an error, code %d", 42);

        AtomicInteger done = new AtomicInteger();
        YYTaskExecutor.execute(() -> MLog.info("Task", "ran on %s", Thread.currentThread().getName()),
                done::incrementAndGet);
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        queue.execute(() -> MLog.info("Queue", "first"), done::incrementAndGet, 0);
        queue.execute(() -> MLog.info("Queue", "second"), done::incrementAndGet, 0);
        // Three callbacks are expected: one from the pool task and two from the queue. The
        // callbacks come back on the main looper, so Poll idling that looper is what lets the
        // count reach 3.
        Poll.until(() -> done.get() == 3);

        // Writing still happens off this thread after flush, hence the second wait for the last
        // queued line to appear.
        MLog.flush();
        Poll.until(() -> Poll.logText(dir).contains("second"));
        System.out.print(Poll.logText(dir));
        System.out.println("GUID: " + GuidFactory.getInstance().getGuid());
    }
}

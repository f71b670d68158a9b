/*
 * Drives the task scheduler with recording tasks that report their outcome on the same event bus
 * the scheduler was built with. Dependencies are given when a task is added, and nothing runs
 * until startProcessing. The direct executor runs each task on the test thread, so the run list
 * can be checked right after each call. A failed dependency keeps its dependent from running, and
 * the final stop runs one more task.
 */
package com.amazon.avod.playback.session.workflow.scheduler;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAGTaskSchedulerTest {
    private final EventBus mEventBus = new EventBus();
    private final List<String> mRun = new ArrayList<>();

    private class RecordingTask implements Task {
        private final String mName;
        private final boolean mFails;

        RecordingTask(final String name, final boolean fails) {
            mName = name;
            mFails = fails;
        }

        @Override
        public void executeTask() {
            // Records the run before posting, so the event that lets dependents start always comes
            // after this entry.
            mRun.add(mName);
            mEventBus.post(mFails ? new TaskFailedEvent(this) : new TaskCompletedEvent(this));
        }

        @Override
        public void executeAbort() {
            // Aborts also land in the run list, so the asserted lists show that none happened.
            mRun.add("abort " + mName);
        }
    }

    @Test
    public void runsTasksAfterTheirDependenciesAndNotAfterAFailure() {
        final DAGTaskScheduler scheduler = new DAGTaskScheduler(mEventBus, 1, MoreExecutors.directExecutor());
        final Task prepare = new RecordingTask("prepare", false);
        final Task license = new RecordingTask("license", true);
        final Task content = new RecordingTask("content", false);
        final Task start = new RecordingTask("start", false);
        scheduler.addTask(prepare);
        scheduler.addTask(license, prepare);
        scheduler.addTask(content, prepare);
        scheduler.addTask(start, content, license);
        assertEquals(Arrays.asList(), mRun);

        scheduler.startProcessing();
        assertEquals(Arrays.asList("prepare", "license", "content"), mRun);

        scheduler.stopProcessingAndExecuteTask(new RecordingTask("shutdown", false));
        assertEquals(Arrays.asList("prepare", "license", "content", "shutdown"), mRun);
    }
}

/*
 * Tracks one site's task queue through a gauge on the queue size and, when priorities are enabled,
 * one pending-count gauge per priority level. Each priority gauge is backed by an atomic counter
 * that offerUpdate raises and pollUpdate lowers. pollUpdate also records the wait time (current
 * time minus offer time) and a poll count on the queue tags and, with priorities, on that
 * priority's tags. Gauges are registered on the observer created in the constructor, and poll
 * records go to that same observer until setPollObserver replaces it.
 */
package org.galdevo.metrics.recorder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.galdevo.SiteId;
import org.galdevo.iv2.PriorityPolicy;
import org.galdevo.iv2.SiteTasker;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultTaskQueueMetricsRecorder implements TaskQueueMetricsRecorder {
  private final boolean prioritiesEnabled;
  private final Observer offerObserver;
  private Observer pollObserver;
  private final Tags queueTags;
  private final PriorityTask[] priorityTasks;

  public DefaultTaskQueueMetricsRecorder(
      SiteId siteId, boolean priorityEnabled, BlockingQueue<SiteTasker> tasks) {
    prioritiesEnabled = priorityEnabled;
    offerObserver = ObserverCreator.get().threadSafe();
    // This must come before createQueueTags and createPriorityTask, since both build their tags
    // through pollObserver.
    pollObserver = offerObserver; // poll uses the offer observer until setPollObserver is called
    queueTags = createQueueTags(siteId);
    // The gauge reads tasks.size() each time it is sampled, so offer and poll never have to update
    // the overall depth.
    offerObserver.register(VoltMetric.TASK_QUEUE_DEPTH, tasks::size, queueTags);

    if (priorityEnabled) {
      priorityTasks = createPriorityTask(siteId);

      for (PriorityTask priorityTask : priorityTasks) {
        offerObserver.register(
            VoltMetric.TASK_PRIORITY_QUEUE_DEPTH, priorityTask::getDepth, priorityTask.tags);
      }
    } else {
      priorityTasks = null;
    }
  }

  @Override
  public void setPollObserver(Observer pollObserver) {
    this.pollObserver = pollObserver;
  }

  @Override
  public void offerUpdate(int priority) {
    if (prioritiesEnabled) {
      // priority indexes the array directly, so it must lie in
      // 0..PriorityPolicy.getLowestPriority().
      priorityTasks[priority].increment();
    }
  }

  @Override
  public void pollUpdate(long currentTime, long queueOfferTime, int priority) {
    // Example: offered at 1000 and polled at 1250 gives a wait of 250, in whatever unit both
    // timestamps share.
    long waitTime = currentTime - queueOfferTime;
    pollObserver.recordTime(VoltMetric.TASK_QUEUE_WAIT_TIME, waitTime, queueTags);
    pollObserver.increment(VoltMetric.TASK_QUEUE_POLL_COUNT, queueTags);

    if (prioritiesEnabled) {
      PriorityTask priorityTask = priorityTasks[priority];
      Tags tags = priorityTask.getTags();
      priorityTask.decrement();

      pollObserver.recordTime(VoltMetric.TASK_PRIORITY_QUEUE_WAIT_TIME, waitTime, tags);
      pollObserver.increment(VoltMetric.TASK_PRIORITY_QUEUE_POLL_COUNT, tags);
    }
  }

  private Tags createQueueTags(SiteId siteId) {
    return pollObserver.tags().with(VoltTag.SITE_ID, siteId.intValue()).create();
  }

  private PriorityTask[] createPriorityTask(SiteId siteId) {
    // There is one slot per priority from 0 to the lowest priority inclusive, so a lowest priority
    // of 3 gives 4 entries.
    PriorityTask[] tasks = new PriorityTask[PriorityPolicy.getLowestPriority() + 1];
    for (int priority = 0; priority < tasks.length; priority++) {
      Tags tags =
          pollObserver
              .tags()
              .with(VoltTag.SITE_ID, siteId.intValue())
              .with(VoltTag.PRIORITY, priority)
              .create();
      tasks[priority] = new PriorityTask(tags);
    }

    return tasks;
  }

  /**
   * Pairs a priority's tags with the counter that its depth gauge reads. The counter goes up on
   * offer and down on poll.
   */
  private static class PriorityTask {
    private final Tags tags;
    private final AtomicLong pendingPrioritiesCounter; // non-zero value -> pending tasks available.

    private PriorityTask(Tags tags) {
      this.tags = tags;
      pendingPrioritiesCounter = new AtomicLong(0); // init to zero
    }

    Tags getTags() {
      return tags;
    }

    long getDepth() {
      return pendingPrioritiesCounter.get();
    }

    void increment() {
      pendingPrioritiesCounter.incrementAndGet();
    }

    void decrement() {
      pendingPrioritiesCounter.decrementAndGet();
    }
  }
}

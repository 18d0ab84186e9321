/*
 * Provides an RxJava Scheduler whose workers all share one single-thread executor, so actions from
 * every worker run one at a time on one thread. Each worker tracks its pending tasks in a
 * CompositeSubscription. A task leaves that set when it runs or is cancelled. Unsubscribing the
 * worker cancels whatever is still pending.
 */
package com.ai.aif.csf.thread.pool.metric.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * 指标专用调度器：在自己的线程 metrics-&lt;name&gt;-N 上按顺序执行任务.
 * <pre>
 * 取消已在执行的任务时，仅当 shouldInterruptThread 返回 true 才中断执行线程。
 * </pre>
 */
public class SelfMetricsScheduler extends Scheduler {
    private final Func0<Boolean> shouldInterruptThread;
    private final ScheduledExecutorService executor;

    public SelfMetricsScheduler(String name, Func0<Boolean> shouldInterruptThread) {
        this.shouldInterruptThread = shouldInterruptThread;
        // The single daemon thread, named metrics-name-1, does not keep the JVM alive.
        this.executor = Executors.newSingleThreadScheduledExecutor(
                ThreadFactoryBuilder.newFactory("metrics-" + name + "-%s", true));
    }

    @Override
    public Worker createWorker() {
        return new MetricsWorker();
    }

    private class MetricsWorker extends Worker {
        private final CompositeSubscription tasks = new CompositeSubscription();

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            // After the worker is unsubscribed, nothing is scheduled and an already-unsubscribed
            // handle is returned.
            if (tasks.isUnsubscribed()) {
                return Subscriptions.unsubscribed();
            }
            ScheduledTask task = new ScheduledTask(action);
            // The task is tracked before it is scheduled. As a result, a worker unsubscribe that
            // comes before the future is assigned still marks it done.
            tasks.add(task);
            task.future = executor.schedule(task, delayTime, unit);
            return task;
        }

        @Override
        public void unsubscribe() {
            // Unsubscribes every tracked task, which cancels their futures.
            tasks.unsubscribe();
        }

        @Override
        public boolean isUnsubscribed() {
            return tasks.isUnsubscribed();
        }

        private class ScheduledTask implements Runnable, Subscription {
            private final Action0 action;
            private volatile Future<?> future;
            private volatile boolean done;

            ScheduledTask(Action0 action) {
                this.action = action;
            }

            @Override
            public void run() {
                try {
                    // The done flag stops an action cancelled before the future was set, or before
                    // the thread reached it, from running.
                    if (!done) {
                        action.call();
                    }
                } finally {
                    // In finally, so a throwing action is still marked done and released from the
                    // worker.
                    done = true;
                    tasks.remove(this);
                }
            }

            @Override
            public void unsubscribe() {
                if (!done) {
                    done = true;
                    Future<?> f = future;
                    if (f != null) {
                        // Interrupts a running action only when shouldInterruptThread returns
                        // true. A task that has not started is simply prevented from running.
                        f.cancel(shouldInterruptThread.call());
                    }
                    tasks.remove(this);
                }
            }

            @Override
            public boolean isUnsubscribed() {
                return done;
            }
        }
    }
}

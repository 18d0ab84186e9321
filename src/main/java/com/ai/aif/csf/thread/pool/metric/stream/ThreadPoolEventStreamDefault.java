/*
 * Turns task events written by a pool into one metrics array per time window and hands each array
 * to a flush plugin. write pushes events into a serialized subject. When metrics are enabled,
 * startWork (run from the constructor) cuts the shared stream into windows of metricsWindowSeconds
 * seconds. It reduces each window into an array seeded with the pool's current thread and queue
 * percentages, averages those two values and pushes the result on the io scheduler. close
 * completes the subject and so ends the pipeline.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.common.utils.HostUtils;
import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsEnum.ItemType;
import com.ai.aif.csf.thread.pool.metric.scheduler.SelfMetricsScheduler;
import com.ai.aif.csf.thread.pool.metric.scheduler.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.plugins.RxJavaHooks;
import rx.plugins.RxJavaSchedulersHook;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 默认事件流实现.
 *
 */
public class ThreadPoolEventStreamDefault implements ThreadPoolEventStream {
    private static transient Logger LOGGER = LoggerFactory
            .getLogger(ThreadPoolEventStreamDefault.class);
    /**
     * Built once in the static block and shared by every instance to time the windows.
     */
    private static final Scheduler METRICS_SCHEDULER;

    /** 事件流发射器. */
    private final Subject<ThreadTaskEvent, ThreadTaskEvent> writeOnlySubject;
    /** 事件流观察器. */
    private final Observable<ThreadTaskEvent> readOnlyStream;

    /** 线程池指标数据. */
    private final ThreadPoolMetrics threadPoolMetrics;

    private final int windowSize;
    /** io线程调度. */
    private SelfMetricsScheduler ioScheduler = new SelfMetricsScheduler(
            "io",
            new Func0<Boolean>() {
                @Override
                public Boolean call() {
                    return false;
                }
            });
    static {
        Func0<ScheduledExecutorService> factory = new Func0<ScheduledExecutorService>() {
            private static final String THREAD_NAME_TEMPLATE = "metrics-schedule-%s";

            @Override
            public ScheduledExecutorService call() {
                return new ScheduledThreadPoolExecutor(1,
                        ThreadFactoryBuilder.newFactory(THREAD_NAME_TEMPLATE,
                                true));
            }
        };

        // Sets a process-wide RxJava hook, so every generic scheduled executor RxJava creates in
        // this JVM comes from this single-thread factory.
        RxJavaHooks.setOnGenericScheduledExecutorService(factory);

        METRICS_SCHEDULER = RxJavaSchedulersHook
                .createComputationScheduler(ThreadFactoryBuilder
                        .newFactory("metrics-computation-thread%s", false));
    }
    
    public ThreadPoolEventStreamDefault(ThreadPoolMetrics threadPoolMetrics) {
        this.threadPoolMetrics = threadPoolMetrics;
        this.windowSize = threadPoolMetrics.metricsWindowSeconds();
        // A bare PublishSubject must not get onNext from several threads at once; the
        // SerializedSubject wrapper lets pool threads call write concurrently.
        this.writeOnlySubject = new SerializedSubject(PublishSubject.create());
        // Events written before anything subscribes are lost, because PublishSubject does not
        // replay them.
        this.readOnlyStream = this.writeOnlySubject.share();
        // Runs last, so windowSize, the subject and the plugin field are already set.
        startWork();
    }

    @Override
    public void write(ThreadTaskEvent data) {
        writeOnlySubject.onNext(data);
    }

    public static final Func2<float[], ThreadTaskEvent, float[]> APPEND_EVENT_TO_BUCKET = new Func2<float[], ThreadTaskEvent, float[]>() {
        @Override
        public float[] call(float[] initialCountArray, ThreadTaskEvent execution) {
            float[] values = execution.context().values();
            for (int i = 0; i < values.length; i++) {
                // Only positive entries are summed, so zero or negative values in a context leave
                // the bucket unchanged.
                if (values[i] > 0) {
                    initialCountArray[i] += values[i];
                }

            }
            return initialCountArray;
        }
    };

    public Func1<Observable<ThreadTaskEvent>, Observable<float[]>> FLAT_EVENT_TO_BUCKET = new Func1<Observable<ThreadTaskEvent>, Observable<float[]>>() {

        @Override
        public Observable<float[]> call(Observable<ThreadTaskEvent> eventObservable) {
            // emptyBucketStruct runs each time a new window arrives, so every window gets its own
            // seed array holding the pool's percentages at the start of that window.
            return eventObservable.reduce(emptyBucketStruct(), APPEND_EVENT_TO_BUCKET);
        }
    };

    public float[] emptyBucketStruct() {
        float[] empty = new float[ThreadExecuteContext.VALUES_LEN];
        empty[ItemType.THREAD_PERCENT.index()] = threadPoolMetrics.curThreadPercent();
        empty[ItemType.QUEUE_PERCENT.index()] = threadPoolMetrics.curQueuePercent();
        // The seed counts as one sample, and each event with a positive value at this index adds
        // to the divisor used by PERCENT_AVERAGE_MAP.
        empty[ItemType.FIXED_ONE_VALUE.index()] = 1;
        return empty;
    }

    public static final Func1<float[], float[]> PERCENT_AVERAGE_MAP = new Func1<float[], float[]>() {
        @Override
        public float[] call(float[] t) {
            float copySize = t[ItemType.FIXED_ONE_VALUE.index()];
            // Example: a seed thread percent of 40 plus two events each adding 50, and 1 at the
            // count index, gives 140/3, about 46.7.
            if (copySize > 0) {
                int index = ItemType.THREAD_PERCENT.index();
                t[index] = t[index]/copySize;

                index = ItemType.QUEUE_PERCENT.index();
                t[index] = t[index]/copySize;
            }

            return t;
        }
    };

    public void startWork(){
        String threadDisplayName = this.threadPoolMetrics.threadPoolKey().displayName();
        boolean metricsEnabled = this.threadPoolMetrics.metricsEnabled();
        LOGGER.error("线程池{}指标数据采集开关状态:{}",threadDisplayName,metricsEnabled);
        // With metrics disabled nothing subscribes, so the subject simply discards written events.
        if(!metricsEnabled){
            return;
        }


        LOGGER.error("启动监控指标输出线程，时间窗口大小{}",this.windowSize);
        // Each window is reduced to one averaged array; if the io scheduler falls behind, arrays
        // are dropped under backpressure instead of blocking the computation thread.
        readOnlyStream.window(this.windowSize,TimeUnit.SECONDS,METRICS_SCHEDULER)
                .flatMap(FLAT_EVENT_TO_BUCKET).map(PERCENT_AVERAGE_MAP).share()
                .onBackpressureDrop().observeOn(ioScheduler)
                .subscribe(new Action1<float[]>() {
                    @Override
                    public void call(float[] values) {
                        String poolName = threadPoolMetrics.threadPoolKey().displayName();
                        String serverName = ServerNameUtils.getServerName();
                        String hostIp = HostUtils.getCsfHostIp();
                        String hostPort = HostUtils.getCsfHostPort();
                        // Plugin failures are caught and logged, so one bad push does not end the
                        // subscription and stop later windows.
                        try {
                            plugin.push(serverName,hostIp,hostPort,poolName, values, ThreadTaskEvent.EventType.values(),
                                    ItemType.values());
                        } catch (Throwable t) {
                            t.printStackTrace();
                            LOGGER.error("插件输出指标数据失败,不影响系统运行，失败原因：{}",t.getMessage());
                        }
                    }
                });
    }

    @Override
    public void close() {
        // Completing the subject closes the open window, so reduce emits its partial bucket once
        // more before the pipeline ends; later write calls have no effect.
        writeOnlySubject.onCompleted();
    }

    private ThreadPoolEventFlushPlugin plugin = ThreadPoolEventFlushPlugin.Factory.getPlugin();//输出插件
}

/*
 * Runs background tasks on a small singleton ThreadPoolExecutor and keeps the tasks it rejects
 * instead of dropping them. When both the threads and the bounded queue are full, the rejection
 * handler adds the task to taskQueue. A one-thread scheduler, started in the constructor, checks
 * taskQueue every 10 ms and resubmits one task per tick. A resubmitted task that is rejected again
 * goes back to the tail of taskQueue, so overflow keeps being retried until capacity frees up.
 */
package com.tormevel.method;

import com.tormevel.utils.MSTLog;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    /**
     * 线程池参数
     * 1.核心线程数
     */
    private static final int CORE_POOL_SIZE = 2;
    /**
     * 2.最大线程数
     */
    private static final int MAX_POOL_SIZE = 4;
    /**
     * 3.保持活动时间
     */
    private static final int KEEP_ALIVE_TIME = 0;

    /**
     * 4.工作队列
     */
    private static final int WORK_QUEUE_SIZE = 10;
    /**
     * 线程池
     */
    final ThreadPoolExecutor threadPool;

    /**
     * 等待队列: the pool's rejection handler offers to it while the scheduler polls it
     */
    Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * 处理等待队列的频率
     */
    private static final int TASK_QOS_PERIOD = 10;
    /**
     * 任务调度
     */
    final ScheduledExecutorService scheduler;
    /**
     * 任务对象
     */
    final ScheduledFuture<?> taskHandler;

    /**
     * 拒绝处理任务时的策略
     */
    final RejectedExecutionHandler handler = new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Every rejected task is kept, because ConcurrentLinkedQueue is unbounded and offer
            // never returns false.
            taskQueue.offer(r);
        }
    };
    private static final String TAG = "ThreadPoolManager";

    //线程池执行一个runnable，如果当前线程池中的线程数目小于CORE_POOL_SIZE，则每来一个任务，就会创建一个线程去执行这个任务；
//如果当前线程池中的线程数目>=CORE_POOL_SIZE，则每来一个任务，会尝试将其添加到任务缓存队列当中，若添加成功，则该任务会等待空闲线程将其取出去执行；若添加失败（一般来说是任务缓存队列已满），则会尝试创建新的线程去执行这个任务；
//如果当前线程池中的线程数目达到MAXIMUM_POOL_SIZE，则会采取任务拒绝策略进行处理；
//如果线程池中的线程数量大于 corePoolSize时，如果某线程空闲时间超过keepAliveTime，线程将被终止。
    final Runnable accessBufferThread = new Runnable() {

        @Override
        public void run() {
            if (hasMoreAcquire()) {
                // Within this class only this task polls taskQueue, so after the non-empty check
                // poll returns a task. At most one overflow task moves per 10 ms tick.
                threadPool.execute(taskQueue.poll());
            }
        }
    };


    private boolean hasMoreAcquire() {
        return !taskQueue.isEmpty();
    }

    /**
     * 单例私有化
     *
     */

    private ThreadPoolManager() {
        // With 2 core threads, a queue of 10 and a maximum of 4, the pool holds 14 tasks at once.
        // Tasks 1–2 start threads, tasks 3–12 wait in the queue, tasks 13–14 start extra threads
        // and the 15th goes to taskQueue. A keep-alive of 0 seconds ends the extra threads as soon
        // as they are idle.
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(WORK_QUEUE_SIZE),
                handler);
        scheduler = Executors.newScheduledThreadPool(1);
        // The initial delay is 0, so the scheduler starts checking taskQueue as soon as the
        // singleton is built.
        taskHandler = scheduler.scheduleAtFixedRate(accessBufferThread,
                0, TASK_QOS_PERIOD, TimeUnit.MILLISECONDS);
    }


    /**
     * 返回实例
     *
     */

    public static final ThreadPoolManager getInstance() {
        // The holder class is initialized on the first call, so the pool and scheduler are created
        // then, exactly once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * 利用线程池添加并执行runnable
     *
     */
    public void addExecuteTask(Runnable runnable) {
        // A null task is ignored. The active-thread count is logged only while MSTLog.DEBUG is
        // true.
        if (runnable != null) {
            threadPool.execute(runnable);
            MSTLog.logD(TAG, "add a task and execute and active thread num = " + threadPool.getActiveCount());
        }
    }

    private static class SingletonHolder {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }
}

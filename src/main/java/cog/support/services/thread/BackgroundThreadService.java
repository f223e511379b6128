/*
 * Runs a named group of background workers and reports on their status. Services that implement
 * IThreadService are registered by work name. run() or runThread() turns each registered service
 * into maxRunCount() ThreadWork loops, executes them on a cached thread pool and records them in
 * workList. run() then blocks the calling thread in a monitor loop that prints a report every five
 * minutes until setRunMark(false), and after that it stops every worker, shuts the pool down and
 * clears the list. runThread() and stopThread() do the starting and stopping without the blocking
 * monitor loop.
 */
package cog.support.services.thread;

import cog.support.services.thread.work.ThreadWork;
import cog.support.util.common.StringKit;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundThreadService {

    /** 日志服务 */
    private Logger logger = LoggerFactory.getLogger(BackgroundThreadService.class);

    /** 日志记录格式化 */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /** 运行标记 */
    private volatile boolean runMark = true;

    /** 服务工作名称 */
    private String backgroundServicesName;

    /** 服务工作列表(运行期间的线程) */
    private List<ThreadWork> workList;

    /** 用于存储待注册的线程服务（运行前） */
    private ConcurrentMap<String, IThreadService> threadServiceConcurrentMap;

    /** 执行服务工作的线程池 */
    private ExecutorService cachedThreadPool;

    /** 运行时间 */
    private long runTime;

    /** 上次检测的时间 */
    private long lastCheckTime;

    /***
     * 一般启动（懒注册参见：{@link #addThreadServices(IThreadService)}
     * @param servicesName
     */
    public BackgroundThreadService(String servicesName) {
        // Delegates with a null service, so nothing is registered yet and services must be added
        // later through addThreadServices.
        this(servicesName,null);
    }

    /***
     * 一般启动
     * @param threadService
     * @param servicesName
     */
    public BackgroundThreadService(String servicesName, IThreadService threadService) {
        this.runMark = true;
        this.threadServiceConcurrentMap = new ConcurrentHashMap<String, IThreadService>();
        this.workList = new CopyOnWriteArrayList<ThreadWork>();
        // A null or empty name falls back to "DefaultServices", which heads each monitor report.
        this.backgroundServicesName = StringKit.isEmpty(servicesName) ? "DefaultServices" : servicesName;
        // With zero core threads, a SynchronousQueue and no upper bound, each execute either hands
        // the task to an idle pool thread or creates a new one, so every ThreadWork holds its own
        // thread while its loop runs; idle threads end after 60 seconds.
        this.cachedThreadPool = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new DefaultThreadFactory());
        if(threadService != null){
            this.addThreadServices(threadService);
        }
    }

    /** 系统的线程工厂 */
    static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Static and shared by all factories, so each new factory takes the next number: the first
         * gets prefix "background-1-thread-", the second "background-2-thread-".
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        DefaultThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "background-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }
        @Override
        public Thread newThread(Runnable r) {
            String threadName = namePrefix + threadNumber.getAndIncrement();
            // When the runnable handed in is a ThreadWork, its service's work name is appended
            // straight after the thread number.
            if( r instanceof ThreadWork){
                threadName = threadName + ((ThreadWork) r).getThreadService().workName();
            }
            Thread t = new Thread(group, r,threadName, 0);
            // Threads are forced to be non-daemon with normal priority whatever the creating
            // thread had, so running workers keep the JVM alive until their loops end.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }



    //*********************************  方法分割线 *********************************//



    /** 启动线程 */
    public void run() {
        // The report's running time counts from this value, which only run() sets.
        runTime = System.currentTimeMillis();
        this.logger.info("<\u540e\u53f0\u670d\u52a1> \u540e\u53f0\u670d\u52a1\u76d1\u63a7\u7ebf\u7a0b\u5f00\u59cb\u8fd0\u884c");
        for(IThreadService threadService : this.threadServiceConcurrentMap.values()){
            this.initThreadServices(threadService);
        }
        // Blocks until runMark becomes false; only then does the shutdown below run.
        this.monitorWorkStatus();
        this.stopThreadServices();
        this.logger.info("<\u540e\u53f0\u670d\u52a1> \u540e\u53f0\u670d\u52a1\u76d1\u63a7\u7ebf\u7a0b\u505c\u6b62\u8fd0\u884c");
    }

    /** 线程停止 */
    private void stopThreadServices() {
        // Workers check their flag only between work() calls, so each stops after its current call
        // returns; shutdown refuses new tasks but does not interrupt running ones.
        for(ThreadWork threadWork : this.workList){
            threadWork.setRunMark(false);
        }
        this.cachedThreadPool.shutdown();
        this.workList.clear();
    }

    /** 监控线程 - 对线程运行状态进行监控 */
    private void monitorWorkStatus() {
        // The flag is read once per pass, so after setRunMark(false) the loop can still sleep up
        // to five minutes before exiting.
        while (runMark) {
            try {
                this.lastCheckTime = System.currentTimeMillis();
                StringBuilder monitorLog = getMonitorLog();
                for(ThreadWork work : this.workList ){
                    getLog(monitorLog, work);
                }
                // The report goes to standard output, not to the logger.
                System.out.print(monitorLog+"\r\n");
                Thread.sleep(5*60*1000);
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, is logged and the loop goes on;
                // only the flag ends it.
                this.logger.info("<\u540e\u53f0\u670d\u52a1> \u540e\u53f0\u670d\u52a1\u76d1\u63a7\u7ebf\u7a0b\u8fd0\u884c\u51fa\u73b0\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\uff1a{}", e);
            }
        }
    }

    /**
     * 功能：执行服务
     * @param threadService
     **/
    public void initThreadServices(IThreadService threadService ){
        // Starts maxRunCount() workers indexed from 0, so a count of 3 yields indexes 0, 1 and 2,
        // and a count of zero or less starts none; each call adds workers, so starting one service
        // twice doubles them.
        for(int i = 0 ; i < threadService.maxRunCount() ; i++ ){
            // The ThreadWork is handed to the pool as a Runnable, so its loop runs on a pool
            // thread and the group passed here belongs only to the ThreadWork object itself.
            ThreadWork threadWork = new ThreadWork(i,threadService.workName(), threadService ,Thread.currentThread().getThreadGroup());
            // Once stopThreadServices has shut the pool down, the default rejection policy makes
            // execute throw RejectedExecutionException, so this instance cannot start workers
            // again.
            cachedThreadPool.execute(threadWork);
            this.workList.add(threadWork);
        }
    }

    /**
     * 功能：添加服务
     * @param threadService
     **/
    public void addThreadServices(IThreadService threadService){
        // Keyed by work name, so registering a name that is already present replaces the earlier
        // service; registering alone starts nothing.
        this.threadServiceConcurrentMap.put(threadService.workName(),threadService);
    }

    /**
     * 功能：添加服务并且启动线程
     * @param threadService
     **/
    public void addThreadServicesAndStart(IThreadService threadService){
        // Registers and starts at once, for services added after the others are already running.
        this.addThreadServices(threadService);
        this.initThreadServices(threadService);
    }

    /** 获得监控日志 */
    private StringBuilder getMonitorLog() {
        StringBuilder logString = new StringBuilder();
        logString.append("\r\n\r\n------------------------------------------------\r\n");
        logString.append("  ").append(this.backgroundServicesName).append(" service run log\r\n");
        logString.append("------------------------------------------------\r\n");
        logString.append(" > thread run count   : ").append(this.workList.size()).append("\r\n");
        logString.append(" > last check time    : ").append(this.sdf.format(new Date(this.lastCheckTime))).append("\r\n");
        // Integer division to whole seconds: a runTime 90500 ms ago prints 90s.
        logString.append(" > running time       : ").append((System.currentTimeMillis() - this.runTime) /  1000).append("s\r\n");
        logString.append(" > log record time    : ").append(LocalDateTime.now().toString()).append("\r\n");
        logString.append("------------------------------------------------\r\n");
        return logString;
    }

    /** 获取线程运行状态 */
    private void getLog(StringBuilder monitorLog,ThreadWork work) {
        IThreadService threadService = work.getThreadService();
        // 开始获取日志
        monitorLog.append("  ").append(threadService.workName()).append("(").append(work.getRunIndex()).append(") service \r\n");
        monitorLog.append("------------------------------------------------\r\n");
        // lastRunTime is set after each work() call; before the first call ends it is 0 and prints
        // as the epoch in local time.
        monitorLog.append(" > last run time      : ").append(this.sdf.format(new Date(work.getLastRunTime()))).append("\r\n");
        monitorLog.append(" > error work count   : ").append(work.getError()).append("\r\n");
        monitorLog.append("------------------------------------------------\r\n");
    }



    //*********************************  系统内调用 *********************************//



    /** 启动所有线程,参与启动的线程是已经注册的线程 */
    public void runThread() {
        // Same start sequence as run(), but it returns at once, with no monitor loop and no
        // runTime, and leaves stopping to stopThread().
        this.logger.info("<\u540e\u53f0\u670d\u52a1> \u540e\u53f0\u670d\u52a1\u76d1\u63a7\u7ebf\u7a0b\u5f00\u59cb\u8fd0\u884c");
        for(IThreadService threadService : this.threadServiceConcurrentMap.values()){
            this.initThreadServices(threadService);
        }
    }

    /** 线程停止 参与停止的线程是已经启动的线程 */
    public void stopThread(){
        this.logger.info("<\u540e\u53f0\u670d\u52a1> \u540e\u53f0\u670d\u52a1\u76d1\u63a7\u7ebf\u7a0b\u505c\u6b62\u8fd0\u884c");
        this.stopThreadServices();
    }



    //*********************************  getter/setter *********************************//



    public boolean isRunMark() {
        return runMark;
    }
    /**
     * Setting false ends the monitor loop in run(), which then stops all workers.
     */
    public void setRunMark(boolean runMark) {
        this.runMark = runMark;
    }
    public String getServicesName() {
        return backgroundServicesName;
    }
    public void setServicesName(String servicesName) {
        this.backgroundServicesName = servicesName;
    }
    public long getRunTime() {
        return runTime;
    }
    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }
}

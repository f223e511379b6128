/*
 * Wraps one IThreadService as a worker that calls work() repeatedly, with no pause between calls,
 * for as long as its volatile runMark stays true. Each failed call raises the error count and is
 * logged, and every call, failed or not, updates lastRunTime; BackgroundThreadService's monitor
 * reads these fields together with runIndex. Stopping is cooperative: clearing runMark ends the
 * loop once the current work() returns.
 */
package cog.support.services.thread.work;

import cog.support.services.thread.IThreadService;
import cog.support.util.common.StringKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadWork extends Thread  {

    /** 日志记录 */
    private Logger logger = LoggerFactory.getLogger(ThreadWork.class);

    /** 记录运行的线程池标记 */
    private int runIndex;

    /** 错误记录 */
    private int error;

    /** 运行ID */
    private String runerId;

    /** 运行标记 */
    private volatile boolean runMark;

    /** 开始运行时间 */
    private long startTime;

    /** 最近一次尝试运行的时间(不一定是成功) */
    private long lastRunTime;

    /** 运行的任务 */
    private IThreadService threadService;

    public ThreadWork(int workIndex,String servicesName , IThreadService threadService , ThreadGroup threadGroup){
        super(threadGroup,servicesName+"-"+workIndex);
        this.runIndex = workIndex;
        this.runMark  = true;
        this.threadService = threadService;
        // This id appears only in the start, stop and error log lines.
        this.runerId = StringKit.getUUId();
    }
    public ThreadWork(String servicesName,IThreadService threadService) {
        super(servicesName);
        this.runIndex = 0;
        this.runMark  = true;
        this.threadService = threadService;
        this.runerId = StringKit.getUUId();
    }
    /**
     * Leaves threadService null, so setThreadService must be called before run(), which uses it
     * from its first line.
     */
    public ThreadWork(String servicesName) {
        super(servicesName);
        this.runIndex = 0;
        this.runMark  = true;
        this.runerId = StringKit.getUUId();
    }

    @Override
    public void run() {
        this.startTime = System.currentTimeMillis();
        // Appends "-" and the work name to the running thread's current name; on a pool thread
        // this extends the name given by the pool's factory.
        Thread.currentThread().setName(Thread.currentThread().getName()+"-"+this.threadService.workName());
        logger.info("<\u540e\u53f0\u670d\u52a1> \u540d\u79f0:{}({}),\u5f00\u59cb\u542f\u52a8\u8fd0\u884c!",this.threadService.workName(),this.runerId);
        while(this.runMark){
            try{
                this.threadService.work();
            } catch (Exception ex){
                // Counts failed calls; on reaching Integer.MAX_VALUE the count restarts at 0
                // instead of overflowing to a negative value.
                if (++this.error >= Integer.MAX_VALUE) {
                    this.error = 0;
                }
                exceptionHandle(ex);
            } finally {
                // Runs in finally, so the time is stamped after every call, including failed ones.
                this.lastRunTime = System.currentTimeMillis();
            }
        }
        logger.info("<\u540e\u53f0\u670d\u52a1> \u540d\u79f0:{}({}),\u505c\u6b62\u8fd0\u884c!",this.threadService.workName(),this.runerId);
    }

    public void exceptionHandle(Exception ex) {
        logger.error("<\u540e\u53f0\u670d\u52a1> \u540d\u79f0:{}({}),\u5904\u7406\u53d1\u9001\u5f02\u5e38\u5f02\u5e38\u4fe1\u606f{}!",this.threadService.workName(),this.runerId,ex.getMessage(),ex);
    }

    /**
     * Runs this object as its own thread rather than through a pool; as with any Thread, a second
     * start throws IllegalThreadStateException.
     */
    public void threadStart(){
        this.runMark = true;
        this.start();
    }
    /**
     * Only clears the flag; a work() call already in progress is not interrupted.
     */
    public void threadStop(){
        this.runMark = false;
    }

    public int getRunIndex() {
        return runIndex;
    }
    public void setRunIndex(int runIndex) {
        this.runIndex = runIndex;
    }
    public IThreadService getThreadService() {
        return threadService;
    }
    public void setThreadService(IThreadService threadService) {
        this.threadService = threadService;
    }
    public int getError() {
        return error;
    }
    public void setError(int error) {
        this.error = error;
    }
    public String getRunerId() {
        return runerId;
    }
    public void setRunerId(String runerId) {
        this.runerId = runerId;
    }
    public boolean isRunMark() {
        return runMark;
    }
    public void setRunMark(boolean runMark) {
        this.runMark = runMark;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public long getLastRunTime() {
        return lastRunTime;
    }
    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }
}

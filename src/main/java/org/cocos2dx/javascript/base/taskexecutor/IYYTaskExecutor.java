package org.cocos2dx.javascript.base.taskexecutor;

/**
 * Adds main-thread scheduling to ITaskExecutor. Main-thread posts have their own removal method,
 * separate from removeTask.
 */
public interface IYYTaskExecutor extends ITaskExecutor {
    /**
     * 在主线程中执行Runnable， 可以指定延迟之后执行
     * @param runnable 可执行的响应主线程间的任务
     * @param delay 延迟时间
     */
    public void postToMainThread(final Runnable runnable, final long delay);

    /**
     * 在主线程中有空闲的在执行，不保证执行的时间
     * @param runnable 可执行的任务
     */
    public void postIdleRunnableToMainThread(final Runnable runnable);

    /**
     * 从主线程中的任务中删除
     * @param runnable 任务体
     */
    public void removeRunnableFromMainThread(final Runnable runnable);

    /**
     * 当前是主线程
     * @return 如果是主线程返回True
     */
    public boolean isMainThread();

    /**
     * 创建一个队列执行器
     */
    public IQueueTaskExecutor createAQueueExcuter();
}

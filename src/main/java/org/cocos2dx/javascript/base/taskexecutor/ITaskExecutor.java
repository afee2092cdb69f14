package org.cocos2dx.javascript.base.taskexecutor;

/**
 * Common scheduling contract. The unit of delay and how priority values are ordered are not fixed
 * here; each implementation defines them.
 */
public interface ITaskExecutor {
    /**
     * 执行task， 可以指定延迟之后执行
     * @param runnable 可执行的任务
     * @param delay 延迟时间
     */
    public void execute(Runnable runnable, long delay);

    /**
     * 执行task， 可以指定延迟之后执行
     * @param runnable 可执行的任务
     * @param delay 延迟时间
     * @param priority 优先级
     */
    public void execute(Runnable runnable, long delay, int priority);
    /**
     * 执行task， 可以指定延迟之后执行
     * @param runnable 可执行的任务
     * @param watcher 如果不启用watcher就填null
     * @param delay 延迟时间
     */
    public void execute(final Runnable runnable, final Runnable watcher, final long delay);
    /**
     * 执行task， 可以指定延迟之后执行
     * @param runnable 可执行的任务
     * @param watcher 如果不启用watcher就填null
     * @param delay 延迟时间
     * @param priority 优先级
     */
    public void execute(final Runnable runnable, final Runnable watcher, final long delay, int priority);

    /**
     * 删除在执行队列中的task
     * @param runnable 任务体
     */
    public void removeTask(final Runnable runnable);
}

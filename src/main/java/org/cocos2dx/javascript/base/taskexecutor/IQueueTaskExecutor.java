/*
 * Marker subtype of ITaskExecutor, returned by createAQueueExcuter, that declares no extra
 * methods.
 */
package org.cocos2dx.javascript.base.taskexecutor;

public interface IQueueTaskExecutor extends ITaskExecutor {

}

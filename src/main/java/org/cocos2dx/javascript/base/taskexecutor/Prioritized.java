/*
 * Lets an object report an integer priority for its users to order by.
 */
package org.cocos2dx.javascript.base.taskexecutor;

public interface Prioritized {
    /** @return 返回一个优先级指标 */
    int getPriority();
}

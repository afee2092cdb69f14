/*
 * An identifier source: call init once, then read the value with getGuid.
 */
package org.cocos2dx.javascript.guid;

public interface IGuid {
    /**
     * desc:初始化接口
     */
    void init();

    /**
     * desc:每次获取uuid的统一接口
     */
    String getGuid();
}

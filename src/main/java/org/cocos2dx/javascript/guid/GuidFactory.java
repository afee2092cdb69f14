/*
 * Hands out one shared GuidImpl, created lazily on the first getInstance call through a holder
 * class.
 */
package org.cocos2dx.javascript.guid;

/**
 * <pre>
 *      UUID 获取工厂
 * </pre>
 */
public class GuidFactory {
    private static final class SingletonHolder {
        private static final IGuid INSTANCE = new GuidImpl();
    }

    /**
     * 获取UUID接口，通过此接口获取UUID
     *
     * @return IGuid
     */
    public static IGuid getInstance() {
        return SingletonHolder.INSTANCE;
    }
}

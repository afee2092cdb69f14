/*
 * A hook for running log tasks asynchronously; GeneralLogger passes every accepted entry through
 * execute.
 */
package org.cocos2dx.javascript.base.logger;

interface IQueueExecutor {

	void execute(Runnable runnable);

}

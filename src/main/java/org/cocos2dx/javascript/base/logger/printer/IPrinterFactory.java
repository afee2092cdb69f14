/*
 * Hands out IPrinter instances to callers that build printers indirectly.
 */
package org.cocos2dx.javascript.base.logger.printer;

public interface IPrinterFactory {
	public IPrinter getPrinter();
}

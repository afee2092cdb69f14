package org.cocos2dx.javascript.base.logger.printer.filestrategy;

import java.io.File;

public interface IFileStrategy{
	void updatePath(String logDir, String logName);
	File createNewFileForce();
	File getFile();
}

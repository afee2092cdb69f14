/*
 * Two file operations, compress and decompress, applied to a given file; either may throw.
 */
package org.cocos2dx.javascript.base.logger;

import java.io.File;

public interface LogCompress {
	void compress(File inputFile) throws Exception;

	void decompress(File srcFile) throws Exception;
}

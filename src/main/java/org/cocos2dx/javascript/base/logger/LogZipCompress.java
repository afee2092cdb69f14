/*
 * Compresses one log file into a single-entry zip in the same folder, and extracts every entry of
 * a zip into the zip's own folder. Both directions use one buffered copy loop. The class holds no
 * state, so everyone shares one instance.
 */
package org.cocos2dx.javascript.base.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a log file into name.zip beside it, and brings the file back out beside the zip.
 */
public class LogZipCompress implements LogCompress {

    /**
     * Holds no fields, so this one shared instance is enough.
     */
    private static final LogZipCompress sInstance = new LogZipCompress();

    public static LogZipCompress getInstance() {
        return sInstance;
    }

    @Override
    public void compress(File inputFile) throws Exception {
        // The zip keeps the full file name and adds .zip, so a.txt becomes a.txt.zip. An existing
        // zip with that name is overwritten.
        File zipFile = new File(inputFile.getParentFile(), inputFile.getName() + ".zip");
        try (InputStream in = new FileInputStream(inputFile);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The entry is named by the bare file name with no folder, so decompress writes the
            // file back under the same name.
            out.putNextEntry(new ZipEntry(inputFile.getName()));
            copy(in, out);
            out.closeEntry();
        }
    }

    @Override
    public void decompress(File srcFile) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(srcFile))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Only the last part of each entry name is kept, so every entry lands directly in
                // the zip's folder. Entries whose last parts match overwrite each other.
                File outFile = new File(srcFile.getParentFile(), new File(entry.getName()).getName());
                try (OutputStream out = new FileOutputStream(outFile)) {
                    // ZipInputStream reads stop at the end of the current entry, so this copies
                    // one entry. Closing out leaves the zip stream open for the next entry.
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops when read returns -1, which marks the end of the stream or of the current zip
        // entry.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}

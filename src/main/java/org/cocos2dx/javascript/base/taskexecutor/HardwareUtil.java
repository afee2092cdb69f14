/*
 * Counts CPU cores by listing /sys/devices/system/cpu/ entries named cpu plus digits, and caches
 * the result in static fields so later calls skip the filesystem.
 */
package org.cocos2dx.javascript.base.taskexecutor;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class HardwareUtil {
    private static final String CPU_INFO_CORE_COUNT_FILE_PATH = "/sys/devices/system/cpu/";
    private static boolean sHasInitCpuCoreCount = false;
    private static int sCpuCoreCount = 1;

    public static int getCpuCoreCount() {
        if (sHasInitCpuCoreCount) {
            return sCpuCoreCount;
        }
        try {

            File dir = new File(CPU_INFO_CORE_COUNT_FILE_PATH);

            class CpuFilter implements FileFilter {

                @Override
                public boolean accept(File pathname) {
                    try {
                        // The whole name must match, so cpu0 and cpu3 pass while cpufreq and
                        // cpuidle fail; cpu0..cpu3 plus cpufreq gives 4.
                        if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                            return true;
                        }
                    } catch (Throwable e) {
                        Log.e("HardwareUtil", "Empty Catch on accept", e);
                    }
                    return false;
                }

            }

            File[] files = dir.listFiles(new CpuFilter());
            // A null listing throws here and is caught, which keeps the earlier count.
            sCpuCoreCount = files.length;

        } catch (Throwable e) {
            Log.e("HardwareUtil", "Empty Catch on getCpuCoreCount", e);
        }

        // Clamps empty or failed reads to one core, so callers never get zero.
        if (sCpuCoreCount < 1) {
            sCpuCoreCount = 1;
        }
        sHasInitCpuCoreCount = true;
        return sCpuCoreCount;
    }
}

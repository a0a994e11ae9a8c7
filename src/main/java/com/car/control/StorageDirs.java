/*
 * Derives storage folder paths from one root path and creates the needed ones on demand.
 */
package com.car.control;

import java.io.File;

public class StorageDirs {

    public static String baseDir = AppPaths.rootPath;

    /**
     * Each derived path is concatenated once when the class loads, so assigning baseDir later does
     * not move these folders.
     */
    public static String lockDir = baseDir + "/lock";

    public static String captureDir = baseDir + "/capture";

    public static String dataDir = baseDir;

    public static String editDir = baseDir + "/edit";

    public static String cacheDir = baseDir + "/cache";

    public static String adDir = baseDir + "/ad";

    /**
     * Creates the base, cache, ad, capture and lock folders with mkdirs, which also makes missing
     * parents; editDir is not created here.
     */
    public static void ensureDirectories() {
        File dir = new File(baseDir);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(cacheDir);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(adDir);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(captureDir);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(lockDir);
        if(!dir.exists()) {
            dir.mkdirs();
        }
    }

}

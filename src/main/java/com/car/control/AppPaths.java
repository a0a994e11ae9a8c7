/*
 * One mutable static, null until CarControlApplication.onCreate stores the external files
 * directory path.
 */
package com.car.control;

/**
 * The app's folder on external storage. CarControlApplication sets it before StorageDirs is
 * first read, since StorageDirs derives its folders from it at class load.
 */
public class AppPaths {

    public static String rootPath;

}

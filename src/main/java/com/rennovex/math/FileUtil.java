/*
 * Tells whether anything, file or folder, exists at a path.
 */
package com.rennovex.math;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }
}

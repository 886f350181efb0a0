package com.rennovex.math;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    public boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }
}

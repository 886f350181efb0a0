/*
 * Static helpers that decrypt a string with AES under a fixed key and IV, and that write, read and
 * check text files on disk. The methods keep no state and can be called in any order. saveFile and
 * readFile act as a pair, but readFile joins lines without separators, so a multi-line file does
 * not come back unchanged. They report failure in different ways: AESDecrypt and readFile return
 * null, while saveFile logs the exception and rethrows it.
 */
package com.ju.lib.datacommunication.network.http.address;

import com.ju.lib.datacommunication.network.http.utils.HttpLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DynamicAddressTools {
    private static final String TAG = "DynamicAddressTools";

    /**
     * Turns the input into bytes with ByteUtils, then decrypts them with a fixed 16-byte key and
     * IV and decodes the result as UTF-8. Any exception at any step is swallowed, so null is the
     * only failure signal a caller gets.
     */
    public static String AESDecrypt(String data) {
        String result = null;
        try {
            EncryptAES iAES = new EncryptAES();
            byte[] key = "AES_KEY_16_BYTES".getBytes("UTF-8");
            byte[] iv = "AES_IV_16_BYTES_".getBytes("UTF-8");
            byte[] encrypt = ByteUtils.string2ByteArray(data);
            // The cipher must be initialised with key and IV before decrypt is called.
            iAES.init(key, iv);
            byte[] bytes = iAES.decrypt(encrypt);
            result = new String(bytes, "UTF-8");
        } catch (Exception e) {

        }
        return result;
    }


    /**
     * Overwrites the file at path with content. If the file is missing, its parent directories are
     * created first. The text is encoded with the platform default charset, not a fixed one.
     */
    public static void saveFile(String content, String path) throws Exception{
        long startTime = System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            if(!file.exists()) {
                File parentFile=new File(file.getParent());
                parentFile.mkdirs();
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            HttpLog.w(TAG, "saveObjectToFile()  exception : ", e.toString());
            // The exception is rethrown after logging, so callers still see the failure. The
            // finally block still closes the stream.
            throw e;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long endTime = System.currentTimeMillis();
        HttpLog.d(TAG, "saveObjectToFile()  duration : ", (endTime - startTime));
    }

    /**
     * Reads the whole file as text with the default charset and returns null if it cannot be
     * opened or read.
     */
    public static String readFile(String path) {
        HttpLog.d(TAG, "readFromFile()  enter");
        long startTime = System.currentTimeMillis();
        FileInputStream inputStream = null;
        BufferedReader reader = null;
        String result = null;
        StringBuilder sb = new StringBuilder();

        try {
            inputStream = new FileInputStream(path);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so the lines "a" and "b" come back as "ab".
                sb.append(line);
            }
            result = sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long endTime = System.currentTimeMillis();
        HttpLog.d(TAG, "readFromFile()  duration : ", (endTime - startTime));

        return result;
    }

    public static boolean isExists(String path) {
        File file = new File(path);
        return file.exists();
    }

}

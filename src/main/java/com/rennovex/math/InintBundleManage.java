/*
 * Keeps one lazily created shared instance holding a launch string.
 * MainActivity.SaveInitBundleValue sets it, and GetStartSceneName reads it back with a log line.
 * The value starts as an empty string.
 */
package com.rennovex.math;

import android.util.Log;

/**
 * 保存启动数据
 */
public class InintBundleManage {
    private static InintBundleManage instance;
    //解析数据
    String  SaveInitVlue = "";
    /**
     * 获取单例类
     */
    public static InintBundleManage getInstance() {
        if (instance == null) {
            instance = new InintBundleManage();
        }
        return instance;
    }


    public void SetInitValue(String _value)
    {
        SaveInitVlue = _value;
    }

    //获取值
    public String GetInitValue()
    {
        Log.i( "InintBundleManage初始值",SaveInitVlue);
        return SaveInitVlue;
    }
}

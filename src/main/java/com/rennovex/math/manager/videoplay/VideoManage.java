/*
 * Keeps one process-wide manager that owns at most one VideoViewPlugin at a time and forwards the
 * IVideo calls to it. CreatVideo stores the target object, layout string, path and loop flag, then
 * either reuses the live plugin through PlayNext or builds a new one with Init.
 */
package com.rennovex.math.manager.videoplay;

import android.util.Log;

/**
 * 功能：视频播放管理类
 */

public class VideoManage implements IVideo {
    String TAG = "VideoManage";
    private static VideoManage instance = null;
    static VideoViewPlugin vvp = null;
    private String videoURL = "";
    private String gameObject = "";
    private String mespoint = "";

    public static int currentVideoPosition=0;
    boolean isloop = false;
    private VideoManage() {
    }

    /**
     * The null check and the creation both run under the class lock, so concurrent first calls
     * still share one instance.
     */
    public static VideoManage getInstance() {
        synchronized (VideoManage.class) {
            if (instance == null) {
                instance = new VideoManage();
            }
        }
        return instance;
    }

    @Override
    public void CreatVideo(String gameObject , String point  ,String videoURL, boolean isloop) {
        this.isloop = isloop;
        this.gameObject=gameObject;
        this.mespoint = point;
        this.videoURL = videoURL;
         // A live plugin keeps its overlay and layout, so a new point string passed here is stored
         // but not applied.
         if (vvp != null) {
            Log.e(TAG, "播放对象not null");
            vvp.PlayNext(videoURL, isloop);
        } else
            Init(false);
    }

    @Override
    public void DelVideo() {
        if (vvp != null) {
            vvp.Destroy(true);
            vvp= null;
        }
    }

    @Override
    public long GetPlayTime() {
        // Returns -1 when no plugin exists, otherwise the plugin's playback position in
        // milliseconds.
        long temp = -1;
        if (vvp !=null) {
            temp = vvp.UpdateGetDuration();
        }
        else
            Log.e(TAG, "error");
        return temp;
    }

    @Override
    public void Pause() {
        if (vvp !=null) {
            Log.d(TAG, "Pause: " );
           vvp.Pause();
        }
    }

    @Override
    public void Play() {
        if (vvp !=null) {
            Log.d(TAG, "Play: " );
            // Resuming rebuilds the player: the old plugin is torn down without the "5" callback,
            // then a fresh plugin opens the stored path from its start.
            vvp.Destroy(false);
            vvp= null;
            Init(true);
        }
    }


    public void Destroy() {
        if (vvp !=null) {
            vvp.Destroy(true);
            vvp=null;
        }
    }

    void Init(boolean needSleep) {
        if(needSleep){
            try {
                // Sleeps on the calling thread before the new plugin queues its setup.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        vvp=new VideoViewPlugin();
        vvp.Init(gameObject,  mespoint,videoURL,isloop);
    }
}

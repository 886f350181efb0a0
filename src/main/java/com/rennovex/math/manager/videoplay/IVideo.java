package com.rennovex.math.manager.videoplay;

/**功能：视频播放接口
 */
interface IVideo {


    /**
     * @param videoURL 缓存本地地址
     * @param isloop 是否循环播放
     */
    void CreatVideo( String gameObject, String point,String videoURL, boolean isloop);

    void DelVideo();

    /**
     * @return 返回视频当前播放时间;返回-1：代表error
     */
    long GetPlayTime();

    void Pause();

    void Play();
}

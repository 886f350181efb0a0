/*
 * Shows a video over the Unity activity in a full-screen RelativeLayout. That layout holds a
 * TextureView that renders a MediaPlayer and, stacked above it, an ImageView of the same size that
 * covers it with a still frame. Init or InitNew builds the views on the UI thread, opens the file
 * and calls prepareAsync; onPrepared starts playback and sends "2" to the Unity object, while
 * completion or errors send "4" and Destroy sends "5" when asked. Pause removes the TextureView
 * and keeps the player, Play adds a new view, and PlayNext swaps the source on the same player.
 */
package com.rennovex.math.manager.videoplay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoViewPlugin implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
    /**
     * Static, so every instance shares one player and a new plugin replaces the one an older
     * instance sees; Destroy sets it to null on the UI thread.
     */
    private static MediaPlayer m_mediaPlayer;
    private TextureView videoView;
    private RelativeLayout layout = null;

    ImageView frameImage; //暂停时的播放截图

    /**
     * Holds the last position read by UpdateGetDuration, which returns it again while the view is
     * gone or playback has not started.
     */
    private long m_DurationMs = 0;

    String point;
    private String videoURL = "";
    private String gameObject = "";
    private int currentVideoPosition = 0;

    /**
     * Stays 0 until onPrepared sets it to 1, and becomes -1 after Destroy; UpdateGetDuration reads
     * the player only while it is above zero.
     */
    protected int m_VideoState = 0;
    boolean isloop = false;
    /**
     * Destroy clears this, so a preparation or surface callback that arrives later neither starts
     * playback nor attaches a surface.
     */
    boolean isplay = true;

    /**
     * The TextureView and the frame ImageView share these params, so the still frame covers the
     * video exactly.
     */
    RelativeLayout.LayoutParams layoutParams; //图片与视频view的配置信息一致


    private final static String TAG = "UnityMediaPlayer";


    public void Init(String gameObject , String point,String videoURL, boolean isloop) {
        this.isloop = isloop;
        this.gameObject = gameObject;
        this.point = point;

        final Activity activity = UnityPlayer.currentActivity;
        this.videoURL = videoURL;
        Log.i(TAG, "：视频路径" + this.videoURL);
        // All view and player setup is posted to the UI thread, so Init can return before the
        // player exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creating the new parent layout
                if (layout==null) {
                    layout = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Adding the parent to the current Unity activity
                    activity.addContentView(layout, layoutParams);
                }
                else
                    Log.e(TAG, "创建异常");
                layout.setVisibility(View.VISIBLE);
                // Making the overlay focusable
                // 这样才能接受键盘事件
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);

                //-------------------------------------
                Log.i("视频路径", "--" + videoURL);
                // Setting up media player
                m_mediaPlayer = new MediaPlayer();
                try {
                    m_mediaPlayer.setDataSource(videoURL);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A source that can't be opened ends as a playback error does: Unity gets "4".
                    onCompletion(m_mediaPlayer);
                    return;
                }
                m_mediaPlayer.setOnPreparedListener(VideoViewPlugin.this);
                m_mediaPlayer.setOnCompletionListener(VideoViewPlugin.this);
                m_mediaPlayer.setOnErrorListener(VideoViewPlugin.this);

                // The point string gives width, height, bottom, left, top and right in that order;
                // with "640;360;40;20;0;0" the view is 640 by 360 pixels, 40 above the bottom edge
                // and 20 from the left.
                Float[] posarg = FormatPos(point);
                layoutParams = new RelativeLayout.LayoutParams(posarg[0].intValue(), posarg[1].intValue());

                // With the view anchored to the bottom, the bottom margin posarg[2] sets the
                // vertical offset.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                layoutParams.setMargins(posarg[3].intValue(), posarg[4].intValue(), posarg[5].intValue(), posarg[2].intValue());

                AddView(activity);
                // Playback starts later in onPrepared. Looping is set afterwards, and in looping
                // mode MediaPlayer does not call onCompletion, so "4" is not sent after each pass.
                m_mediaPlayer.prepareAsync();
                m_mediaPlayer.setLooping(isloop);
            }

        });
    }

    /**
     * Rebuilds the views and a new player from the path, point and loop flag stored by Init; Play
     * calls it when no player exists. Unlike Init, it sets isplay back to true and treats any
     * exception from setDataSource as completion.
     */
    void InitNew() {
        Log.e(TAG, "InitNew ");
        isplay = true;
        final Activity activity = UnityPlayer.currentActivity;
        Log.i(TAG, "：" + videoURL);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creating the new parent layout
                if (layout==null) {
                    layout = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Adding the parent to the current Unity activity
                    activity.addContentView(layout, layoutParams);
                }
                layout.setVisibility(View.VISIBLE);
                // Making the overlay focusable
                // 这样才能接受键盘事件
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);

                //-------------------------------------
                m_mediaPlayer = new MediaPlayer();
                Log.i("视频路径", "--" + videoURL);
                // Setting up media player
                try {
                    m_mediaPlayer.setDataSource(videoURL);
                } catch (Exception e) {
                    onCompletion(m_mediaPlayer);
                    return;
                }
                m_mediaPlayer.setOnPreparedListener(VideoViewPlugin.this);
                m_mediaPlayer.setOnCompletionListener(VideoViewPlugin.this);
                m_mediaPlayer.setOnErrorListener(VideoViewPlugin.this);

                Float[] posarg = FormatPos(point);
                layoutParams = new RelativeLayout.LayoutParams(posarg[0].intValue(), posarg[1].intValue());

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                layoutParams.setMargins(posarg[3].intValue(), posarg[4].intValue(), posarg[5].intValue(), posarg[2].intValue());

                AddView(activity);
                m_mediaPlayer.prepareAsync();
                m_mediaPlayer.setLooping(isloop);
            }

        });
    }


    /**
     * Each call creates a new ImageView, and frameImage keeps only the newest one.
     */
    void AddImage(Activity activity) {
        frameImage = new ImageView(activity);
        // 添加到根布局
        frameImage.setLayoutParams(layoutParams);

        frameImage.bringToFront();
        frameImage.setVisibility(View.VISIBLE);
        layout.addView(frameImage);

    }

    void AddView(Activity activity) {
        videoView = new TextureView(activity);


        videoView.setVisibility(View.VISIBLE);
        videoView.setLayoutParams(layoutParams);
        layout.addView(videoView);
        // The image is added after the video view, so it is drawn above the video until rendering
        // starts.
        AddImage(activity);
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.i(TAG,"onSurfaceTextureAvailable");
                // A surface that appears after Destroy is ignored, so a released player is never
                // given one.
                if(isplay){
                videoView.setVisibility(View.VISIBLE);
                // 设置视频输出的Surface

                m_mediaPlayer.setSurface(new Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.i(TAG,"onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.i(TAG,"onSurfaceTextureDestroyed");
                videoView.setVisibility(View.INVISIBLE);
                // Returning true lets the view release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Splits on ";" and parses every part as a float; callers read index 5, so fewer than six
     * parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    Float[] FormatPos(String mespoint) {
        String[] pos;
        pos = mespoint.split(";");
        Float[] back = new Float[pos.length];
        int i = 0;
        for (String item : pos) {
            back[i] = Float.parseFloat(item);
            Log.i("item:", "--" + item);
            i++;
        }

        return back;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion called");
        UnityPlayer.UnitySendMessage(gameObject, "VideoInterface", "4");
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // After Destroy a late preparation does nothing, so playback does not start and "2" is not
        // sent.
        if (isplay) {
            Log.e(TAG, "onPrepared called" + VideoManage.currentVideoPosition);
            m_mediaPlayer.start();
            m_mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // When the first frame is drawn the still frame is hidden, which shows the
                    // video beneath it.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        frameImage.setVisibility(View.INVISIBLE);
                    }
                    videoView.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            m_VideoState = 1;
            UnityPlayer.UnitySendMessage(gameObject, "VideoInterface", "2");
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d(TAG, "onError");
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which sends "4".
        return false;
    }

    /**
     * Reuses the current player and views. The live frame is copied into the ImageView so the
     * screen holds it while the player resets and prepares the new file; onPrepared then restarts
     * playback, and the image is hidden once the new video renders. A player must already exist,
     * since m_mediaPlayer is used without a null check.
     */
    public void PlayNext(String videoURL, boolean isloop) {
        Log.e(TAG, "PLAY NEXT");
        this.isloop = isloop;
        currentVideoPosition = 0;
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SetImageTrue();
            }
        });

        m_mediaPlayer.pause();
        m_mediaPlayer.stop();
        // reset returns the player to its idle state, which setDataSource requires.
        m_mediaPlayer.reset();
        try {

            this.videoURL = videoURL;
            // The file is opened by path and handed over as a descriptor; a missing file raises
            // FileNotFoundException, which ends as "4" through the catch.
            FileInputStream fis = new FileInputStream(new File(this.videoURL));
            m_mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            m_mediaPlayer.prepareAsync();
            m_mediaPlayer.setLooping(isloop);
        } catch (IOException e2) {
            Log.i(TAG, "==" + e2.toString());
            e2.printStackTrace();
            onCompletion(m_mediaPlayer);
        }
    }

    /**
     * Must run on the UI thread; it copies the TextureView's current frame into the image and
     * shows it, and does nothing once the view has been removed.
     */
    void SetImageTrue() {
        if (videoView != null) {
            Bitmap currentFrameBitmap = videoView.getBitmap();
            frameImage.setImageBitmap(currentFrameBitmap);
            frameImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches the player's display and removes the TextureView, which destroys its
     * SurfaceTexture; the player and the layout remain.
     */
    void ClearView() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_mediaPlayer != null)
                    m_mediaPlayer.setDisplay(null);
                if (videoView != null) {
                    Log.e(TAG, "销毁播放器clear");
                    videoView.setVisibility(View.GONE);
                    layout.removeView(videoView);

                    videoView = null;

                }
            }
        });
 }


    /**
     * The flags are set on the calling thread before the teardown is posted, so callbacks that
     * arrive in between already see the plugin as stopped. The UI work stops and releases the
     * player, hides the layout, and sends "5" only when Sendcallback is true.
     */
    public void Destroy(final boolean Sendcallback) {
        m_VideoState = -1;
        isplay=false;
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    Log.e(TAG, "clear");
                    // The last frame is captured before the view is removed.
                    SetImageTrue();
                    videoView.setVisibility(View.GONE);
                    layout.removeView(videoView);

                    videoView = null;
                }
                if (m_mediaPlayer != null) {
                    m_mediaPlayer.stop();
                    m_mediaPlayer.release();
                }
                if (layout != null) {
                    layout.setFocusable(false);
                    layout.setFocusableInTouchMode(false);

                    layout.setVisibility(View.GONE);
                    layout=null;
                }
                VideoManage.currentVideoPosition=0;
                currentVideoPosition=0;
                m_mediaPlayer=null;
                Log.e(TAG, "销毁播放器");
                if(Sendcallback )
                    UnityPlayer.UnitySendMessage(gameObject, "VideoInterface", "5");

            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        m_mediaPlayer.setDisplay(holder);
        Log.d(TAG, "surfaceCreated called"+currentVideoPosition);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ClearView();
        Log.d(TAG, "surfaceDestroyed called");
    }

    /**
     * Returns the playback position in milliseconds, not the length; 12.5 seconds into a video
     * gives 12500. Before preparation, or while paused with no view, it returns the cached value,
     * which starts at 0.
     */
    public long UpdateGetDuration() {
        //realtime
        if (videoView != null&&m_VideoState>0 ) {
                m_DurationMs = m_mediaPlayer.getCurrentPosition();
        }
        return m_DurationMs;
    }

    /**
     * When a player is still alive after Pause, a new TextureView is added and start is called at
     * once; the surface attaches later, when onSurfaceTextureAvailable fires. Without a player,
     * InitNew rebuilds everything from the stored path.
     */
    public void Play() {
        Log.e(TAG, "PLAY ");
        if (m_mediaPlayer != null) {
            final Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddView(activity);
                    m_mediaPlayer.start();
                    Log.e(TAG, "again播放器");

                }
            });
            Log.i(TAG, "play:" + VideoManage.currentVideoPosition);
        } else {
            InitNew();
        }
    }

    /**
     * Acts only while the video view exists: it records the position, pauses, and removes the
     * view, leaving the paused player for Play to resume.
     */
    public void Pause() {
        if (m_mediaPlayer != null&&videoView!=null) {
            currentVideoPosition = m_mediaPlayer.getCurrentPosition();
            m_mediaPlayer.pause();
            ClearView();
            Log.i(TAG, "pause:" + currentVideoPosition);
        }
    }


}

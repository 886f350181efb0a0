/*
 * Checks the video overlay that VideoManage and VideoViewPlugin put over MainActivity, using
 * Robolectric's ShadowMediaPlayer. A temp file is registered as a 60-second clip, and a second
 * path is registered to throw IOException on open. The overlay is observed in two ways: visible
 * TextureViews found by walking the window's view tree, and the recorded Unity messages. In those
 * messages, code 2 appears after create and after play, 4 after each failed open, and 5 after
 * delete. Each step idles the main looper because results only show once posted work has run.
 */
package com.rennovex.math.manager.videoplay;

import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rennovex.math.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The video overlay as Unity drives it through VideoManage.getInstance(). */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {

    /**
     * Depth-first walk that keeps a TextureView only if it is VISIBLE itself, and descends into
     * any ViewGroup that is not GONE. An INVISIBLE group is still walked, and its TextureViews
     * count by their own visibility alone.
     */
    private static void collect(View view, List<TextureView> out) {
        if (view instanceof TextureView && view.getVisibility() == View.VISIBLE) {
            out.add((TextureView) view);
        } else if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Starts from the decor view so an overlay added anywhere in the window is found.
     */
    private static List<TextureView> videos(MainActivity activity) {
        List<TextureView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    @Test
    public void createPausePlayTimeDelete() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String file = File.createTempFile("clip", ".mp4").getPath();
        // MediaInfo(60000, 0) gives the clip a 60000 ms duration and no preparation delay, so it
        // is ready as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        UnityPlayer.messages.clear();
        VideoManage video = VideoManage.getInstance();

        // The asserts below map the ';'-separated fields "640;360;20;10;0;0" to width 640, height
        // 360, bottom margin 20 and left margin 10; the last two fields are not checked here.
        video.CreatVideo("GameMain", "640;360;20;10;0;0", file, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GameMain VideoInterface 2", UnityPlayer.messages.get(0));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videos(activity).get(0).getLayoutParams();
        assertEquals(640, lp.width);
        assertEquals(360, lp.height);
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.bottomMargin);
        // With bottom alignment, the margin of 20 is measured up from the parent's bottom edge.
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        // Advancing the looper clock 500 ms plays 500 ms of the shadow clip, so GetPlayTime
        // reports exactly 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(500, video.GetPlayTime());

        video.Pause();
        shadowOf(Looper.getMainLooper()).idle();
        // After Pause, no visible TextureView is left in the tree.
        assertEquals(0, videos(activity).size());

        video.Play();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming sends the same code 2 as the first start, as the second message.
        assertEquals("GameMain VideoInterface 2", UnityPlayer.messages.get(1));
        assertEquals(1, videos(activity).size());

        video.DelVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GameMain VideoInterface 5", UnityPlayer.messages.get(2));
        assertEquals(0, videos(activity).size());
        // Once the video is deleted, the play time reads -1.
        assertEquals(-1, video.GetPlayTime());
        // a second delete finds no video and does nothing
        video.DelVideo();
    }

    @Test
    public void playAfterDestroyAndMissingFilesReachUnity() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String file = File.createTempFile("clip", ".mp4").getPath();
        String missing = file + ".gone";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
        UnityPlayer.messages.clear();
        VideoViewPlugin plugin = new VideoViewPlugin();
        // Init takes the same game object, layout string, path and flag that CreatVideo took
        // above.
        plugin.Init("GameMain", "640;360;20;10;0;0", file, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Play after Destroy builds the player again and starts it
        plugin.Destroy(false);
        plugin.Play();
        shadowOf(Looper.getMainLooper()).idle();
        // a missing file ends as a playback error does, whichever call opens it
        plugin.PlayNext(missing, false);
        shadowOf(Looper.getMainLooper()).idle();
        plugin.Destroy(false);
        // This Play after Destroy gives the second code 4, so the rebuilt player opens the path
        // PlayNext last set rather than the first file.
        plugin.Play();
        shadowOf(Looper.getMainLooper()).idle();
        // A new plugin whose very first open fails also reports code 4.
        new VideoViewPlugin().Init("GameMain", "640;360;20;10;0;0", missing, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The whole list is compared, so any extra or missing message fails the test: two starts
        // followed by three errors.
        assertEquals(Arrays.asList("GameMain VideoInterface 2", "GameMain VideoInterface 2", "GameMain VideoInterface 4",
                "GameMain VideoInterface 4", "GameMain VideoInterface 4"), UnityPlayer.messages);
    }
}

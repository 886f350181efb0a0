// The start (not part of the project): launches MainActivity under Robolectric, Android's host,
// with an optional launch URI, then plays the Unity scripts' part. Calls come one a line from
// files or from the command line: "MethodName arg1 ..." on MainActivity, "Prefix.Method ..." on
// the object TARGETS names for that prefix. Each call runs on the main thread as Unity does, then
// the looper runs, and the start prints the return value, each toast, dialog and started
// activity (UnityPlayer prints each UnitySendMessage).
//   java ... com.unity3d.player.UnityStart [launch-URI] [platform=NAME] (calls-file | call)...
// The video overlay's files are registered with Robolectric's MediaPlayer as the media host
// would. The process ends with the calls (MainActivity's UnityAppQite ends it with status 0).
package com.unity3d.player;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.rennovex.math.MainActivity;
import com.rennovex.math.manager.videoplay.VideoManage;
import com.rennovex.math.pad.MathPad;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

public class UnityStart {
    private static final String ARGS = "unity.start.args";

    /** Call prefixes: the object (or, for static methods, the class) "Prefix.Method" runs on. */
    static final Map<String, Function<MainActivity, Object>> TARGETS = new LinkedHashMap<>();
    static {
        TARGETS.put("VideoManage", a -> VideoManage.getInstance());
        TARGETS.put("Pad", a -> MathPad.class);
        TARGETS.put("Thread", a -> Thread.class);
    }

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Run {
        private MainActivity activity;
        private int toasts;
        private Dialog dialog;
        private CharSequence clip;
        private long lastIdle = System.currentTimeMillis();

        @Test
        public void start() throws Exception {
            String uri = null;
            String platform = null;
            List<String> calls = new ArrayList<>();
            String all = System.getProperty(ARGS, "");
            for (String arg : all.isEmpty() ? new String[0] : all.split("\n")) {
                if (uri == null && calls.isEmpty() && arg.contains("://")) {
                    uri = arg;
                } else if (arg.startsWith("platform=")) {
                    platform = arg.substring("platform=".length());
                } else if (new File(arg).isFile()) {
                    calls.addAll(Files.readAllLines(new File(arg).toPath()));
                } else {
                    calls.add(arg);
                }
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (uri != null) {
                intent.setData(Uri.parse(uri));
            }
            MathPad.install(RuntimeEnvironment.getApplication());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
            activity = controller.get();
            if (platform != null) {
                Field field = MainActivity.class.getDeclaredField("Platfrom");
                field.setAccessible(true);
                field.set(activity, platform);
            }
            System.out.println("launch MainActivity" + (uri == null ? "" : " " + uri) + (platform == null ? "" : " on " + platform));
            controller.setup();
            settle();
            for (String line : calls) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                call(line.split("\\s+"));
                settle();
            }
        }

        private void call(String[] words) {
            String name = words[0];
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            Object target = activity;
            int dot = name.indexOf('.');
            if (dot > 0) {
                Function<MainActivity, Object> prefix = TARGETS.get(name.substring(0, dot));
                if (prefix == null) {
                    System.out.println("no such prefix: " + name.substring(0, dot));
                    return;
                }
                target = prefix.apply(activity);
                name = name.substring(dot + 1);
            }
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            // The first public method with that name and argument count is invoked, whatever its
            // parameter types; Unity's AndroidJavaObject.Call chooses the overload from the types
            // of the arguments it is given.
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    if (method.getName().equals("CreatVideo")) {
                        registerMedia(args[2]);
                    }
                    try {
                        Object receiver = Modifier.isStatic(method.getModifiers()) ? null : target;
                        Object value = method.invoke(receiver, convert(method.getParameterTypes(), args));
                        if (method.getReturnType() != void.class) {
                            System.out.println("= " + value);
                        }
                    } catch (Exception e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        System.out.println("threw " + cause);
                    }
                    return;
                }
            }
            System.out.println("no method " + name + " with " + args.length + " arguments on " + type.getName());
        }

        /**
         * Unity hands over typed values, but here each argument is a word, parsed by parameter
         * type into boolean, int, long or float; any other type receives the word itself, so a
         * parameter that is neither one of these nor a String makes invoke throw, and call()
         * prints that.
         */
        private static Object[] convert(Class<?>[] types, String[] args) {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = types[i];
                if (t == boolean.class) {
                    values[i] = Boolean.parseBoolean(args[i]);
                } else if (t == int.class) {
                    values[i] = Integer.parseInt(args[i]);
                } else if (t == long.class) {
                    values[i] = Long.parseLong(args[i]);
                } else if (t == float.class) {
                    values[i] = Float.parseFloat(args[i]);
                } else {
                    values[i] = args[i];
                }
            }
            return values;
        }

        /** The media host opens local files and fails on missing ones; Robolectric's MediaPlayer is told which. */
        private static void registerMedia(String path) {
            if (new File(path).isFile()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
            } else {
                ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException(path + ": no such file"));
            }
        }

        /** Lets the main looper run for the time that passed, waits briefly for worker threads, and reports. */
        private void settle() throws InterruptedException {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 3; i++) {
                long now = System.currentTimeMillis();
                // The main looper runs only here, unlike a device's, which runs continuously. Its
                // clock is moved on by the real time since the last settle, so delayed posts fall
                // due between calls.
                looper.idleFor(Duration.ofMillis(now - lastIdle));
                lastIdle = now;
                Thread.sleep(30);
            }
            looper.idle();
            report();
        }

        private void report() {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog) {
                dialog = latest;
                CharSequence message = latest instanceof AlertDialog ? shadowOf((AlertDialog) latest).getMessage() : "";
                System.out.println("dialog: " + message);
            }
            Application app = RuntimeEnvironment.getApplication();
            ClipData primary = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if (primary != null && !primary.getItemAt(0).getText().equals(clip)) {
                clip = primary.getItemAt(0).getText();
                System.out.println("clipboard: " + clip);
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("started activity: " + started);
            }
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("started service: " + started);
            }
        }
    }
}

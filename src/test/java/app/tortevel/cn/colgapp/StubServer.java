package app.tortevel.cn.colgapp;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.tortevel.cn.colgapp.httpRequest.LoginRequest;
import colg.stub.ColgServer;

import static org.junit.Assert.assertTrue;

/** The stand-in colg.cn server for tests and the start: started once, the JVM's proxy settings point at it. */
public class StubServer {
    static ColgServer server;

    /**
     * Synchronized and idempotent, so one server serves every test in the JVM.
     */
    public static synchronized ColgServer start() throws Exception {
        if (server == null) {
            server = new ColgServer();
            server.start();
        }
        // a test in another sandbox (other Robolectric settings) starts a server of its own: take the settings back
        server.useAsProxy();
        return server;
    }

    /** Runs the main looper until the condition holds; the app's requests run on real threads meanwhile. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        // 20 seconds in all. The condition is checked after each idle, so it may pass on the first
        // try.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The network threads post their results to the main looper. Those results run only
            // while it is idled here.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Logs in through the app's own login request. */
    public static void login(Activity activity, String name, String password) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // Only a successful login ends the wait. A failed one runs into the 20-second timeout.
        new LoginRequest(activity).Login(name, password, 0, "", (ok, info) -> done.set(ok));
        waitUntil(done::get);
    }

    /**
     * Pulls the list down, as a user asking for a refresh. The layout asks its listener once its spinner's view animation
     * ends, which only drawing frames end and Robolectric draws none: the spinner's end is called as a frame would.
     */
    public static void pull(SwipeRefreshLayout view) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The first event is DOWN, the last UP, and the rest MOVE, 20 ms apart. The finger travels
        // 390 px down at x = 100.
        float[] ys = {10, 60, 200, 400, 400};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Checked before the animation is ended, so a pull too short to trigger fails here.
        assertTrue(view.isRefreshing());
        // onAnimationEnd is not public on View, hence reflection. Only children with an animation
        // attached are ended.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getAnimation() != null) {
                end.invoke(view.getChildAt(i));
            }
        }
    }

    /** The texts the screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static boolean shows(Activity activity, String text) {
        for (String t : texts(activity)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are collected depth-first in child order, and empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}

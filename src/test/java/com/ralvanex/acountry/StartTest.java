/*
 * Drives an already started game through its host and checks what reaches the engine: first
 * frames, lifecycle callbacks, a low-storage broadcast, touch and scroll input, the back button
 * and a deep link. Each test reads the engine calls recorded so far through calls(prefix). Engine
 * calls arrive later than the Android calls that cause them, so tests wait with GameHost.waitFor
 * or waitForCall before asserting. Tests that need a different launch finish the running host,
 * clear the engine record and start a new host themselves.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import engine.Engine;

import host.GameHost;

import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.InProcessEGL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends GameTest
{
    @Test
    public void startRendersFrames()
    {
        // Exactly one init must be on record before any frames run. The swap count is taken as a
        // baseline so the later check counts only new buffer swaps.
        assertEquals(1, calls("nativeInit(").size());
        int swaps = InProcessEGL.swapCount();
        // Lets the host run so the render loop works. More than five render calls and a higher
        // swap count show frames being both drawn and presented.
        GameHost.run(500);
        assertTrue(calls("nativeGLRender(").size() > 5);
        assertTrue(InProcessEGL.swapCount() > swaps);
        assertTrue(GameMain.instance().isInited());
    }

    @Test
    public void lifecycleReachesEngineInOrder()
    {
        // The engine hears of each controller step later, so each step waits for its engine call
        // before the next one.
        host.controller.pause();
        assertTrue(GameHost.waitForCall("nativeOnPause"));
        host.controller.resume();
        // The count becomes two: one resume from start-up and this one.
        GameHost.waitFor(() -> calls("nativeOnResume").size() == 2);
        host.controller.pause().stop();
        assertTrue(GameHost.waitForCall("nativeOnStop"));
        // A restart starts the activity again.
        host.controller.restart().resume();
        // The third resume comes after the restart.
        GameHost.waitFor(() -> calls("nativeOnResume").size() == 3);
        int frames = calls("nativeGLRender(").size();
        // A new render after the restart shows that drawing resumed, not only the lifecycle calls.
        assertTrue(GameHost.waitFor(() -> calls("nativeGLRender(").size() > frames));
        host.finish();
        List<String> lifecycle = calls("native");
        // Keeps only the start, resume, pause, stop and setPaths calls, then strips their
        // arguments so the list compares by name. setPaths appears again before the second start
        // because the restart runs the start path anew.
        lifecycle.removeIf(call -> !call.matches("nativeOn(Start|Resume|Pause|Stop)\\(\\)|nativeSetPaths\\(.*"));
        lifecycle.replaceAll(call -> call.replaceAll("\\(.*", ""));
        assertEquals(Arrays.asList("nativeSetPaths", "nativeOnStart", "nativeOnResume", "nativeOnPause", "nativeOnResume",
                "nativeOnPause", "nativeOnStop", "nativeSetPaths", "nativeOnStart", "nativeOnResume", "nativeOnPause",
                "nativeOnStop"), lifecycle);
        // Finishing destroys the engine exactly once and clears the GameMain instance.
        assertEquals(1, calls("nativeDestroy").size());
        assertNull(GameMain.instance());
    }

    @Test
    public void lowStorageReachesEngineOnce()
    {
        host.activity().sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertTrue(GameHost.waitForCall("nativeLowMemoryStorage()"));
        // Running on after the first call checks that one broadcast gives exactly one engine call.
        GameHost.run(100);
        assertEquals(1, calls("nativeLowMemoryStorage").size());
    }

    @Test
    public void touchesReachEngineWithYFlipped()
    {
        ACountryView view = host.activity().getCountryView();
        // Engine y points up, so the expected y is height - y - 1. With a height of 800, the touch
        // at y 20 becomes 779.
        int height = view.getHeight();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 300;
        coords[1].y = 400;

        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger puts pointer index 1 into the action's pointer-index bits. The engine
        // then gets nativeMotionDown(false) and only the new pointer's point, not both points.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        MotionEvent.PointerCoords scroll = new MotionEvent.PointerCoords();
        scroll.setAxisValue(MotionEvent.AXIS_VSCROLL, 2f);
        // Scrolling goes through onGenericMotionEvent with just the vertical scroll axis set, and
        // reaches the engine as nativeOnScroll(2.0).
        view.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {props[0]}, new MotionEvent.PointerCoords[] {scroll}, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(GameHost.waitForCall("nativeOnScroll"));

        List<String> touches = calls("nativeMotion");
        // The scroll call is appended after the motion calls, so one list checks all seven calls.
        touches.addAll(calls("nativeOnScroll"));
        assertEquals(Arrays.asList(
                "nativeMotionDown(true)", "nativeMotionAppendPoint(0, 10.0, " + (height - 20 - 1) + ".0)", "nativeMotionSend()",
                "nativeMotionDown(false)", "nativeMotionAppendPoint(1, 300.0, " + (height - 400 - 1) + ".0)", "nativeMotionSend()",
                "nativeOnScroll(2.0)"), touches);
    }

    @Test
    public void backPressShowsQuitDialogOnlyWhenEngineDeclines()
    {
        // Having the engine answer true means it handled the back press, so no quit dialog may
        // appear. The finally block clears the answer, and without it the second press shows the
        // dialog.
        Engine.answer("nativeOnBackPressed", "true");
        try
        {
            host.activity().onBackPressed();
            assertTrue(GameHost.waitForCall("nativeOnBackPressed"));
            GameHost.run(100);
            assertNull(ShadowDialog.getLatestDialog());
        }
        finally
        {
            Engine.answer("nativeOnBackPressed", null);
        }

        host.activity().onBackPressed();
        assertTrue(GameHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the quit dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.run(100);
        assertTrue(host.activity().isFinishing());
    }

    @Test
    public void deepLinkReachesEngineOnceOnly()
    {
        // A deep link must be in the launch intent, so the game is finished and the call record
        // cleared before a new host starts with the link.
        host.finish();
        Engine.clear();
        Intent link = GameHost.launchIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("acityint://open?gift=7"));
        host = GameHost.start(link);
        assertEquals(Arrays.asList("nativeHandleUrl(acityint://open?gift=7)"), calls("nativeHandleUrl"));

        // Stop and restart keep the same intent, and its data stays set, yet the URL must not
        // reach the engine a second time.
        host.controller.pause().stop();
        assertTrue(GameHost.waitForCall("nativeOnPause"));
        host.controller.restart().start().resume();
        // The count becomes two: the first launch plus the restart.
        GameHost.waitFor(() -> calls("nativeOnStart").size() == 2);
        GameHost.run(100);
        assertEquals(1, calls("nativeHandleUrl").size());
        assertNotNull(host.activity().getIntent().getData());
        assertFalse(host.activity().isFinishing());
    }
}

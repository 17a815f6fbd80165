// Stand-in for the device that hosts the game under Robolectric: it launches ACountry from the
// manifest's launcher intent, lays out a landscape window, creates and sizes ACountryView's surface
// through its SurfaceHolder callbacks, gives the window focus and turns the main looper while the
// game thread works. The game's own code does everything else.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.ACountryView;
import com.ralvanex.acountry.GameMain;

import engine.Engine;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

public final class GameHost
{
    static final long STEP_MS = 10;

    public final ActivityController<ACountry> controller;

    private GameHost(ActivityController<ACountry> controller)
    {
        this.controller = controller;
    }

    public static Intent launchIntent()
    {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the game from the launcher intent and waits until it renders. */
    public static GameHost start()
    {
        return start(launchIntent());
    }

    public static GameHost start(Intent intent)
    {
        // A device always holds the sticky battery state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        GameHost host = new GameHost(Robolectric.buildActivity(ACountry.class, intent));
        // A device lays the window out before the game thread gets to GameMain.init; here the
        // game thread is held until the window has its size.
        final CountDownLatch laidOut = new CountDownLatch(1);
        host.activity().runOnGameThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    laidOut.await();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        });
        host.controller.create().start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        laidOut.countDown();

        ACountryView view = host.activity().getCountryView();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        host.controller.windowFocusChanged(true);
        if (!host.waitForCall("nativeGLRender"))
            throw new IllegalStateException("the game did not start rendering");
        return host;
    }

    public ACountry activity()
    {
        return controller.get();
    }

    public GameMain game()
    {
        return GameMain.instance();
    }

    /** Lets the given time pass on the main looper's clock while the game thread works. */
    public static void run(long millis)
    {
        for (long passed = 0; passed < millis; passed += STEP_MS)
            step();
    }

    /** Turns the main looper until the condition holds; false after ten seconds of real time. */
    public static boolean waitFor(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
                return false;
            step();
        }
        return true;
    }

    /** Waits for a call to the engine whose text starts with the given prefix. */
    public static boolean waitForCall(final String prefix)
    {
        return waitFor(new BooleanSupplier()
        {
            public boolean getAsBoolean()
            {
                return called(prefix) > 0;
            }
        });
    }

    /** How many calls to the engine start with the given prefix. */
    public static int called(String prefix)
    {
        int count = 0;
        for (String call : Engine.calls())
        {
            if (call.startsWith(prefix))
                count++;
        }
        return count;
    }

    private static void step()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try
        {
            Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Pauses, stops and destroys the activity, and waits until the game is torn down. */
    public void finish()
    {
        controller.windowFocusChanged(false);
        controller.pause().stop().destroy();
        waitForCall("nativeDestroy");
    }
}

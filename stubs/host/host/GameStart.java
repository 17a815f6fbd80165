// Stand-in for the device's launcher: `mvn -q test-compile exec:exec@start` starts the game under
// Robolectric through GameHost, lets it run for a few seconds, then pauses, stops and destroys it.
// The engine's stand-in prints each call that reaches it.
package host;

import engine.Engine;

import javax.microedition.khronos.egl.InProcessEGL;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameStart
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(GameStart.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play()
    {
        // the device's log, as logcat would show it
        ShadowLog.stream = System.out;
        GameHost host = GameHost.start();
        GameHost.run(3000);
        host.finish();
        System.out.println("[host] frames rendered: " + GameHost.called("nativeGLRender")
                + ", swapped: " + InProcessEGL.swapCount());
        System.out.println("[host] lifecycle: " + String.join(" ", lifecycle()));
    }

    private static java.util.List<String> lifecycle()
    {
        java.util.List<String> calls = new java.util.ArrayList<String>();
        for (String call : Engine.calls())
        {
            if (call.matches("native(Create|Init|OnStart|OnResume|OnPause|OnStop|Destroy|OnGLInit)\\(.*"))
                calls.add(call.substring(0, call.indexOf('(')));
        }
        return calls;
    }
}

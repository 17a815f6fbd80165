package com.ralvanex.acountry;

import engine.Engine;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs against a started game and tears it down afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
    protected GameHost host;

    @Before
    public void startGame()
    {
        Engine.clear();
        host = GameHost.start();
    }

    @After
    public void finishGame()
    {
        if (host != null && !host.activity().isDestroyed())
            host.finish();
    }

    /** The calls to the engine that start with the given prefix, oldest first. */
    protected static List<String> calls(String prefix)
    {
        List<String> found = new ArrayList<String>();
        for (String call : Engine.calls())
        {
            if (call.startsWith(prefix))
                found.add(call);
        }
        return found;
    }

    /** Runs the task on the game thread, where the engine calls the platform layer. */
    protected void onGameThread(Runnable task)
    {
        final boolean[] done = {false};
        host.activity().runOnGameThread(() -> { task.run(); done[0] = true; });
        GameHost.waitFor(() -> done[0]);
    }
}

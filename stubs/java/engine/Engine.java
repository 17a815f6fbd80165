// Stand-in access to the engine's stand-in (stubs/engine/engine.c): what reached it and what it answers.
package engine;

public final class Engine {
    static { System.loadLibrary("acountry"); }
    public static native String[] calls();            // every call so far, oldest first, as "name(arg, arg)"
    public static native void clear();                // forgets the calls
    public static native void answer(String method, String value); // sets what a native returns from now on (null: its default again)
}

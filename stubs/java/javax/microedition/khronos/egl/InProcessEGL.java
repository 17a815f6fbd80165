// Stand-in for the platform's EGL implementation: an in-process EGL10 with no GPU behind it (what EGLContext.getEGL() gives).
package javax.microedition.khronos.egl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class InProcessEGL implements EGL10 {
    static final InProcessEGL INSTANCE = new InProcessEGL();

    private static final int EGL_BAD_ACCESS = 0x3002, EGL_BAD_CONTEXT = 0x3006, EGL_BAD_SURFACE = 0x300D;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098, EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_PBUFFER_BIT = 1, EGL_WINDOW_BIT = 4;
    /** The attributes each config carries, in the order of Config.values. */
    private static final int[] ATTRIBUTES = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
            EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_RENDERABLE_TYPE, EGL_SURFACE_TYPE };
    private static final AtomicInteger swaps = new AtomicInteger();

    /** Buffer swaps of window surfaces since the JVM started (for tests). */
    public static int swapCount() {
        return swaps.get();
    }

    private static final class Display extends EGLDisplay {
        boolean initialized;
    }

    private static final class Config extends EGLConfig {
        final int[] values;

        Config(int red, int green, int blue, int alpha, int depth, int stencil) {
            values = new int[] { red, green, blue, alpha, depth, stencil,
                    1 | EGL_OPENGL_ES2_BIT, EGL_PBUFFER_BIT | EGL_WINDOW_BIT };
        }
    }

    private static final class Context extends EGLContext {
        Thread owner;
        boolean destroyed;
    }

    private static final class Surface extends EGLSurface {
        final boolean window;
        boolean destroyed;

        Surface(boolean window) {
            this.window = window;
        }
    }

    /** What is current on one thread. */
    private static final class Current {
        EGLContext context = EGL_NO_CONTEXT;
        EGLSurface draw = EGL_NO_SURFACE, read = EGL_NO_SURFACE;
    }

    private final Display display = new Display();
    private final Config[] configs = {
            new Config(8, 8, 8, 0, 0, 0), new Config(8, 8, 8, 0, 16, 8), new Config(8, 8, 8, 0, 24, 8),
            new Config(8, 8, 8, 8, 0, 0), new Config(8, 8, 8, 8, 24, 8), new Config(5, 6, 5, 0, 16, 0) };
    private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);
    private final ThreadLocal<Current> current = ThreadLocal.withInitial(Current::new);

    private InProcessEGL() {
    }

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    private boolean ready(EGLDisplay d) {
        if (d != display)
            return fail(EGL_BAD_DISPLAY);
        return display.initialized || fail(EGL_NOT_INITIALIZED);
    }

    private static int slot(int attribute) {
        for (int i = 0; i < ATTRIBUTES.length; i++)
            if (ATTRIBUTES[i] == attribute)
                return i;
        return -1;
    }

    private static int value(int[] attribs, int name, int otherwise) {
        for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2)
            if (attribs[i] == name)
                return attribs[i + 1];
        return otherwise;
    }

    private static boolean give(List<Config> found, EGLConfig[] out, int size, int[] num) {
        int n = out == null ? found.size() : Math.min(size, found.size());
        for (int i = 0; out != null && i < n; i++)
            out[i] = found.get(i);
        num[0] = n;
        return true;
    }

    public EGLDisplay eglGetDisplay(Object native_display) {
        return display;
    }

    public synchronized boolean eglInitialize(EGLDisplay d, int[] major_minor) {
        if (d != display)
            return fail(EGL_BAD_DISPLAY);
        display.initialized = true;
        if (major_minor != null) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    public synchronized boolean eglTerminate(EGLDisplay d) {
        if (d != display)
            return fail(EGL_BAD_DISPLAY);
        display.initialized = false;
        return true;
    }

    public synchronized boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] num) {
        return ready(d) && give(List.of(configs), out, size, num);
    }

    /** Sizes match at least the asked value; RENDERABLE_TYPE and SURFACE_TYPE must hold the asked bits. */
    public synchronized boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size, int[] num) {
        if (!ready(d))
            return false;
        List<Config> found = new ArrayList<Config>();
        for (Config c : configs) {
            boolean match = true;
            for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2) {
                int at = slot(attribs[i]), want = attribs[i + 1];
                if (at < 0)
                    return fail(EGL_BAD_ATTRIBUTE);
                boolean mask = attribs[i] == EGL_RENDERABLE_TYPE || attribs[i] == EGL_SURFACE_TYPE;
                match &= mask ? (c.values[at] & want) == want : c.values[at] >= want;
            }
            if (match)
                found.add(c);
        }
        return give(found, out, size, num);
    }

    public synchronized boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
        if (!ready(d))
            return false;
        if (!(config instanceof Config))
            return fail(EGL_BAD_CONFIG);
        int at = slot(attribute);
        if (at < 0)
            return fail(EGL_BAD_ATTRIBUTE);
        value[0] = ((Config) config).values[at];
        return true;
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attribs) {
        if (!ready(d))
            return EGL_NO_CONTEXT;
        int version = value(attribs, EGL_CONTEXT_CLIENT_VERSION, 1);
        if (!(config instanceof Config)
                || (version == 2 && (((Config) config).values[slot(EGL_RENDERABLE_TYPE)] & EGL_OPENGL_ES2_BIT) == 0)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        return new Context();
    }

    public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
        if (!ready(d))
            return false;
        if (!(context instanceof Context))
            return fail(EGL_BAD_CONTEXT);
        ((Context) context).destroyed = true;
        return true;
    }

    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig config, int[] attribs) {
        if (!ready(d))
            return EGL_NO_SURFACE;
        if (!(config instanceof Config)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        return new Surface(false);
    }

    /** Any non-null native window is taken (a SurfaceHolder here). */
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attribs) {
        if (!ready(d))
            return EGL_NO_SURFACE;
        if (!(config instanceof Config)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        if (window == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        return new Surface(true);
    }

    public synchronized boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
        if (!ready(d))
            return false;
        if (!(surface instanceof Surface))
            return fail(EGL_BAD_SURFACE);
        ((Surface) surface).destroyed = true;
        return true;
    }

    /** A context is current on one (living) thread at a time; binding one needs live surfaces. */
    public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (d != display)
            return fail(EGL_BAD_DISPLAY);
        Current now = current.get();
        if (context == EGL_NO_CONTEXT) {
            if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE)
                return fail(EGL_BAD_MATCH);
        } else {
            if (!display.initialized)
                return fail(EGL_NOT_INITIALIZED);
            if (!(context instanceof Context) || ((Context) context).destroyed)
                return fail(EGL_BAD_CONTEXT);
            if (draw == EGL_NO_SURFACE || read == EGL_NO_SURFACE)
                return fail(EGL_BAD_MATCH);
            if (!(draw instanceof Surface) || ((Surface) draw).destroyed
                    || !(read instanceof Surface) || ((Surface) read).destroyed)
                return fail(EGL_BAD_SURFACE);
            Thread owner = ((Context) context).owner;
            if (owner != null && owner != Thread.currentThread() && owner.isAlive())
                return fail(EGL_BAD_ACCESS);
        }
        if (now.context instanceof Context)
            ((Context) now.context).owner = null;
        if (context instanceof Context)
            ((Context) context).owner = Thread.currentThread();
        now.context = context;
        now.draw = draw;
        now.read = read;
        return true;
    }

    public EGLContext eglGetCurrentContext() {
        return current.get().context;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        if (readdraw == EGL_DRAW)
            return current.get().draw;
        if (readdraw == EGL_READ)
            return current.get().read;
        fail(EGL_BAD_PARAMETER);
        return EGL_NO_SURFACE;
    }

    /** The surface must be the calling thread's current draw surface; a pbuffer swap does nothing. */
    public synchronized boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
        if (!ready(d))
            return false;
        if (!(surface instanceof Surface) || ((Surface) surface).destroyed || current.get().draw != surface)
            return fail(EGL_BAD_SURFACE);
        if (((Surface) surface).window)
            swaps.incrementAndGet();
        return true;
    }

    public int eglGetError() {
        int code = error.get();
        error.set(EGL_SUCCESS);
        return code;
    }
}

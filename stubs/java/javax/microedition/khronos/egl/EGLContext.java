// Stand-in for javax.microedition.khronos.egl.EGLContext: a context handle and the way to the in-process EGL.
package javax.microedition.khronos.egl;

public abstract class EGLContext {
    public static EGL getEGL() {
        return InProcessEGL.INSTANCE;
    }
}

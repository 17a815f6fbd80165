// Stand-in for javax.microedition.khronos.egl.EGL11: only the members this project uses.
package javax.microedition.khronos.egl;

public interface EGL11 extends EGL10 {
    int EGL_CONTEXT_LOST = 0x300E;
}

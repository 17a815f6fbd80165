// Stand-in for javax.microedition.khronos.egl.EGLDisplay: an opaque display handle.
package javax.microedition.khronos.egl;

public abstract class EGLDisplay {
}

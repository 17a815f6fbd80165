// Stand-in for javax.microedition.khronos.egl.EGLSurface: an opaque surface handle.
package javax.microedition.khronos.egl;

public abstract class EGLSurface {
}

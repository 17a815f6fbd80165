// Stand-in for javax.microedition.khronos.egl.EGLConfig: an opaque config handle.
package javax.microedition.khronos.egl;

public abstract class EGLConfig {
}

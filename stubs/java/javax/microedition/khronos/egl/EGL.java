// Stand-in for javax.microedition.khronos.egl.EGL: only the members this project uses (the type EGLContext.getEGL() returns).
package javax.microedition.khronos.egl;

public interface EGL {
}

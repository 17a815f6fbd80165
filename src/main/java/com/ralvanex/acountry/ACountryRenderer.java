/*
 * Manages the EGL display, config, context and surfaces for an ACountryView, and passes GL
 * lifecycle events to the game object reached through the view. init runs initEGL, which picks a
 * config by the game's ES2 and 3D needs, creates a context and makes it current on a small
 * pbuffer. createNewSurface later adds the window surface that swap presents, and only then is the
 * renderer ready. makeCurrent prefers the window surface and falls back to the pbuffer, and
 * runWithContext wraps a task in that binding. deinit lets the game release its GL state before
 * cleanupGL destroys surfaces, context and display.
 */
package com.ralvanex.acountry;

import android.graphics.PixelFormat;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class ACountryRenderer
{
    /**
     * EGL constants for requesting a client API version and an ES2-renderable config, which the
     * EGL10 interface does not declare; the second is used in the ES2 config specs and the first
     * in the context attributes in initEGL.
     */
    private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    ACountryView mView;
    EGL10       mEGL;
    /**
     * mNumFmts matches the three entries in mPixFmts; mCurPxFmt indexes them and destroySurface
     * resets it to 0.
     */
    final int       mNumFmts = 3;
    int             mCurPxFmt = 0;
    final int[]     mPixFmts = { PixelFormat.RGBX_8888, PixelFormat.RGBA_8888, PixelFormat.RGB_888 };

    /**
     * Set true only when createNewSurface makes a window surface, and cleared by deinit and
     * cleanupGL.
     */
    private boolean mReady = false;
    private EGLDisplay mGLDisplay = null;
    private EGLConfig mGLConfig = null;
    private EGLSurface mGLSurface = null;
    /**
     * A 32x32 pbuffer created with the chosen config, so the context can be current before any
     * window surface exists or after it is destroyed.
     */
    private EGLSurface mGLBufferSurface = null;
    private EGLContext mGLContext = null;

    /**
     * The specs without an EGL_ALPHA_SIZE entry let checkConfigMatch accept any alpha size, while
     * the others require alpha 0; initEGL tries the alpha-0 spec first and these as the fallback.
     */
    int[]           mConfigSpec888X = new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_NONE};
    int[]           mConfigSpec888 = new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                                     EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_NONE};
    int[]           mConfigSpec888_es2 = new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                                     EGL10.EGL_ALPHA_SIZE, 0,EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
    int[]           mConfigSpec888X_es2 = new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                                                                EGL10.EGL_BLUE_SIZE, 8,EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};

    /**
     * The 3D specs also ask for at least 16 depth bits and 8 stencil bits; checkConfigMatch weighs
     * depth but leaves stencil to eglChooseConfig.
     */
    int[]           mConfigSpec888X_es2_3d = new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                                                                    EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8,
                                                                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
    int[]           mConfigSpec888_es2_3d = new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};

    ACountryRenderer(ACountryView view)
    {
        mView = view;
    }

    public void swap()
    {
        // Both handles are null before initEGL and after cleanupGL, so a swap in those states only
        // logs.
        if( null == mGLDisplay ) {
            Logger.error("[RENDER] swap: mGLDisplay is null");
            return;
        }
        if( null == mGLSurface ) {
            Logger.error("[RENDER] swap: mGLSurface is null");
            return;
        }

        // A failed swap is logged and ignored; the caller is not told.
        if(!mEGL.eglSwapBuffers( mGLDisplay, mGLSurface )) {
            Logger.info("[RENDER] eglSwapBuffers failed: " + GetEGLError());
        }
    }


    public boolean isReady() {
        return mReady;
    }

    /**
     * Returns false instead of throwing; whatever initEGL stored before the failure stays in the
     * fields until deinit releases it.
     */
    public boolean init()
    {
        try {
            Logger.info("[RENDER] init...");
            initEGL();
            Logger.info("[RENDER] init done");
        } catch (Exception e) {
            Logger.error("[RENDER] init failed: " + e.toString() );
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            pw.flush();
            Logger.error("[RENDER] init failed backtrace: " + errors.toString() );

            return false;
        }

        return true;
    }

    public void resize(int width, int height) {
        Logger.info("[RENDER] resize width=" + width + " height:" + height);

        // A zero size, such as 0x480 during layout, is logged but not passed on to the game.
        if (width != 0 && height != 0) {
            mView.getCountry().getGameMain().onGLResize(width, height);
        }
    }

    public void deinit() {
        // Rebinds the context first so the game's onGLDeinit can delete its GL objects while a
        // context is current.
        if( mReady ) {
            makeCurrent();
        }

        Logger.info("[RENDER] destroy...");
        mView.getCountry().getGameMain().onGLDeinit();
        Logger.info("[RENDER] cleanupGL...");
        cleanupGL();

        Logger.info("[RENDER] destroy done");
        mReady = false;
    }

    private void cleanupGL() {
        if(mGLDisplay != null && mEGL != null ) {
            // Unbinding comes first so that the surfaces and context are not current when they are
            // destroyed.
            mEGL.eglMakeCurrent( mGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
            // destroySurface drops the window surface and resets mCurPxFmt; the pbuffer is
            // destroyed separately next.
            destroySurface();

            if( mGLBufferSurface != null ) {
                mEGL.eglDestroySurface( mGLDisplay, mGLBufferSurface );
                mGLBufferSurface = null;
            }

            // context may already be null
            if( mGLContext != null ) {
                Logger.info("[RENDER] eglDestroyContext");
                mEGL.eglDestroyContext(mGLDisplay, mGLContext);
            }
            mGLContext = null;

            // Terminating the display ends this EGL session; with mEGL cleared below, initEGL must
            // run again before any method that uses mEGL.
            mEGL.eglTerminate(mGLDisplay);
            mGLDisplay = null;
        }
        mEGL = null;
        mReady = false;
    }

    /**
     * Only RGBA_8888 counts as having alpha; RGBX_8888, RGB_888 and any other value give false.
     */
    boolean pixelFormatHaveAlpha(int pxfmt) {
        switch( pxfmt ) {
            case PixelFormat.RGBA_8888:
                return true;
            default:
                return false;
        }
    }

    int getEGLConfigValue( EGLConfig config, int value )
    {
        // The array starts at 0 and the query result is ignored, so a failed attribute lookup
        // reads as 0.
        int[]           val = new int[1];
        mEGL.eglGetConfigAttrib(mGLDisplay, config, value, val);
        return val[0];
    }

    // returns -1 if not matched, otherwise 0 (no depth requested), 1 (exact depth) or 2 (greater depth)
    int checkConfigMatch( int[] configSpec, EGLConfig config )
    {
        // Alpha starts accepted so specs without an alpha entry pass, but red, green and blue
        // start rejected, so every spec must list all three; entries such as stencil or renderable
        // type fall through untested.
        boolean redOk = false, grnOk = false, bluOk = false, alphaOk = true;
        int depthLevel = 0;

        for( int i = 0; configSpec[i] != EGL10.EGL_NONE; i += 2 ) {
            if( configSpec[i] == EGL10.EGL_RED_SIZE ) {
                redOk = getEGLConfigValue( config, EGL10.EGL_RED_SIZE ) == configSpec[i+1];
            } else if( configSpec[i] == EGL10.EGL_GREEN_SIZE ) {
                grnOk = getEGLConfigValue( config, EGL10.EGL_GREEN_SIZE ) == configSpec[i+1];
            } else if( configSpec[i] == EGL10.EGL_BLUE_SIZE ) {
                bluOk = getEGLConfigValue( config, EGL10.EGL_BLUE_SIZE ) == configSpec[i+1];
            } else if( configSpec[i] == EGL10.EGL_ALPHA_SIZE ) {
                alphaOk = getEGLConfigValue( config, EGL10.EGL_ALPHA_SIZE ) == configSpec[i+1];
            } else if( configSpec[i] == EGL10.EGL_DEPTH_SIZE ) {
                // With a request of 16: depth 24 gives weight 2, depth 16 gives 1, and depth 8
                // rejects the config at once.
                int depth = getEGLConfigValue( config, EGL10.EGL_DEPTH_SIZE );
                if( depth < configSpec[i+1] )
                    return -1;
                if( depth == configSpec[i+1] )
                    depthLevel = 1;
                else if( depth > configSpec[i+1] )
                    depthLevel = 2;
            }
        }

        if( redOk && grnOk && bluOk && alphaOk )
            return depthLevel;
        else
            return -1;
    }

    private void logEGLConfig(EGLConfig config) {
        Logger.info(String.format(Locale.ROOT,
                "RED_SIZE=%d, GREEN_SIZE=%d, BLUE_SIZE=%d, ALPHA_SIZE=%d, DEPTH_SIZE=%d, STENCIL_SIZE=%d, RENDERABLE_TYPE=%d, SURFACE_TYPE=%d",
                getEGLConfigValue(config, EGL10.EGL_RED_SIZE),
                getEGLConfigValue(config, EGL10.EGL_GREEN_SIZE),
                getEGLConfigValue(config, EGL10.EGL_BLUE_SIZE),
                getEGLConfigValue(config, EGL10.EGL_ALPHA_SIZE),
                getEGLConfigValue(config, EGL10.EGL_DEPTH_SIZE),
                getEGLConfigValue(config, EGL10.EGL_STENCIL_SIZE),
                getEGLConfigValue(config, EGL10.EGL_RENDERABLE_TYPE),
                getEGLConfigValue(config, EGL10.EGL_SURFACE_TYPE)
        ));
    }

    private void logEGLConfigs(EGLConfig[] configs) {
        for (int i = 0; i < configs.length; ++i) {
            if (configs[i] != null) {
                Logger.info("-- EGLConfig #" + i + " --");
                logEGLConfig(configs[i]);
            }
        }
    }

    private void logAllEGLConfigs() {
        int[] num_config = new int[1];
        // Two-call pattern: the first call with a null array only reports the count, the second
        // fills an array of that size.
        if (mEGL.eglGetConfigs(mGLDisplay, null, 0, num_config)) {
            final int numConfigs = num_config[0];
            Logger.info("eglGetConfigs got " + numConfigs + " configs");
            EGLConfig[] configs = new EGLConfig[numConfigs];

            if (mEGL.eglGetConfigs(mGLDisplay, configs, numConfigs, num_config)) {
                logEGLConfigs(configs);
            }
        }
    }

    private String GetEGLError() {
        String strerr = "Error";

        int lasterr = mEGL.eglGetError();
        // Maps the last EGL error to its constant name for logs; unknown codes come out as
        // "Error(" plus the number.
        if( EGL10.EGL_BAD_CONFIG == lasterr ) strerr = "EGL_BAD_CONFIG";
        else if( EGL10.EGL_BAD_MATCH == lasterr ) strerr = "EGL_BAD_MATCH";
        else if( EGL10.EGL_BAD_NATIVE_WINDOW == lasterr ) strerr = "EGL_BAD_NATIVE_WINDOW";
        else if( EGL10.EGL_NOT_INITIALIZED == lasterr ) strerr = "EGL_NOT_INITIALIZED";
        else if( EGL10.EGL_BAD_ATTRIBUTE  == lasterr ) strerr = "EGL_BAD_ATTRIBUTE";
        else if( EGL10.EGL_BAD_DISPLAY  == lasterr ) strerr = "EGL_BAD_DISPLAY";
        else if( EGL10.EGL_BAD_PARAMETER  == lasterr ) strerr = "EGL_BAD_PARAMETER";
        else if( EGL10.EGL_SUCCESS == lasterr ) strerr = "EGL_SUCCESS";
        else if( EGL10.EGL_BAD_CURRENT_SURFACE == lasterr ) strerr = "EGL_BAD_CURRENT_SURFACE";
        else if( EGL11.EGL_CONTEXT_LOST == lasterr ) strerr = "EGL_CONTEXT_LOST";
        else if( EGL10.EGL_SUCCESS == lasterr ) strerr = "EGL_SUCCESS";
        else if( EGL10.EGL_BAD_ALLOC == lasterr ) strerr = "EGL_BAD_ALLOC";
        else strerr = "Error(" + lasterr + ")";

        return strerr;
    }

    private boolean trySelectConfig( int[] configSpec )
    {
        int num_config[] = new int[1];
        // Same two-call pattern as logAllEGLConfigs, first sizing the array and then filling it
        // with configs that satisfy the spec.
        if (!mEGL.eglChooseConfig(mGLDisplay, configSpec, null, 0, num_config)) {
            Logger.error("Couldn't eglChooseConfig (size), " + GetEGLError() );
            return false;
        }
        int numConfigs = num_config[0];

        Logger.info("get " + numConfigs + " configs");
        if( numConfigs <= 0 ) {
            Logger.error("Couldn't get needed config");
            return false;
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];

        if ( !mEGL.eglChooseConfig(mGLDisplay, configSpec, configs, numConfigs, num_config)
                || num_config[0] == 0 ) {
            Logger.error("Couldn't eglChooseConfig " + GetEGLError() );
            return false;
        }

        logEGLConfigs(configs);

        // Each pass picks the highest-weighted match among indices after the last pick; ties keep
        // the lower index because of the strict comparison, so weights [1, 2, 2] select index 1.
        int config = -1;
        int bestMatch = -1;
        for( ;; ) {
            // continue searching after the previously selected config
            int start = config + 1;
            config = -1;
            bestMatch = -1;
            for( int i = start; i < numConfigs; i++ ) {
                int foundMatch = checkConfigMatch( configSpec, configs[i] );
                if( foundMatch >= 0 ) {
                    Logger.info("[RENDER] config: " + i + " matched with weight " + foundMatch);
                    if( foundMatch > bestMatch ) {
                        config = i;
                        bestMatch = foundMatch;
                    }
                }
            }

            if( config >= 0 ) {
                Logger.info("[RENDER] selected config: " + config);
                mGLConfig = configs[config];
                logEGLConfig(mGLConfig);

                // create a small pbuffer surface with the selected config
                int[] sAttribs = new int[] { EGL10.EGL_WIDTH, 32, EGL10.EGL_HEIGHT, 32, EGL10.EGL_NONE };
                // The pbuffer proves the config can back a surface; if creation fails the loop
                // resumes at the next index, for example after index 1 it searches from 2.
                mGLBufferSurface = mEGL.eglCreatePbufferSurface(mGLDisplay, mGLConfig, sAttribs );

                if (mGLBufferSurface == null || mGLBufferSurface == EGL10.EGL_NO_SURFACE) {
                    Logger.error("[RENDER] Couldn't create buffer surface " + GetEGLError());
                } else {
                    Logger.info("[RENDER] Buffer surface create ok ");
                    return true;
                }
            } else {
                // Reached once no index after the last failed pick matches; mGLConfig may still
                // hold that failed config.
                Logger.error("[RENDER] not found matched config: " + config);
                return false;
            }
        }
    }

    public boolean createNewSurface()
    {

        // Returning true here keeps repeated calls harmless, but the existing surface is reused as
        // is.
        if( mGLSurface != null && mGLSurface != EGL10.EGL_NO_SURFACE ) {
            Logger.error("[RENDER] window surface already created");
            return true;
        }

        Logger.info("[RENDER] try to create window surface");
        // Needs mGLDisplay and mGLConfig from a successful initEGL; the native window comes from
        // the view's surface holder.
        mGLSurface = mEGL.eglCreateWindowSurface(mGLDisplay, mGLConfig, mView.getHolder(), null);
        if (mGLSurface == null || mGLSurface == EGL10.EGL_NO_SURFACE) {
            Logger.error("[RENDER] Couldn't create new surface " + GetEGLError());
            Logger.info("[RENDER] android.os.Build.VERSION.SDK_INT " + android.os.Build.VERSION.SDK_INT);
            return false;
        } else {
            mReady = true;
        }

        return true;
    }

    public void destroySurface()
    {
        if( mGLSurface != null ) {
            Logger.info("[RENDER] unbound any surface");
            // The context is unbound before destroying so the window surface is not current when
            // freed; makeCurrent afterwards falls back to the pbuffer.
            mEGL.eglMakeCurrent( mGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
            Logger.info("[RENDER] destroySurface");
            mEGL.eglDestroySurface( mGLDisplay, mGLSurface );
            mGLSurface = null;
        }

        mCurPxFmt = 0;
    }

    /**
     * Order matters: the display must be initialized before configs are queried, a config must be
     * chosen before the context, and the context before it can be made current on the pbuffer.
     */
    public void initEGL() throws Exception {
        // get initialized EGL
        mEGL = (EGL10)EGLContext.getEGL();
        if( mEGL == null ) {
            Logger.error("Couldn't get EGL");
            throw new Exception("Couldn't get EGL");
        }
        Logger.info("mEGL ok");

        // get default display
        mGLDisplay = mEGL.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
        if( mGLDisplay == null ) {
            Logger.error("Couldn't get display for GL " + GetEGLError() );
            throw new Exception("Couldn't get display for GL " + GetEGLError() );
        }
        Logger.info("mGLDisplay ok");

        // initialize this display, get version of the API
        int[] version = new int[2];
        if(!mEGL.eglInitialize( mGLDisplay, version )) {
            Logger.error("Couldn't initialize GL " + GetEGLError() );
            throw new Exception("Couldn't initialize GL " + GetEGLError() );
        }

        Logger.info("[RENDER] GL version: " + version[0] + "." + version[1] );

        //check all configs
        logAllEGLConfigs();

        // see what pixel format we're using
        boolean found = false;
        // Each branch first tries the spec requiring alpha 0, then the one accepting any alpha,
        // and throws only if both fail.
        if (mView.getCountry().getGameMain().needOpenGLES2()) {
            if (mView.getCountry().getGameMain().need3DSurface()) {
                Logger.info("[RENDER] try to use 888 config (ES2) 3D");
                found = trySelectConfig( mConfigSpec888_es2_3d );
                if (!found) {
                    Logger.info("[RENDER] try to use 888X config (ES2) 3D");
                    found = trySelectConfig( mConfigSpec888X_es2_3d );
                    if (!found) {
                        throw new Exception("Couldn't create surface (ES2) 3D");
                    }
                }
            } else {
                Logger.info("[RENDER] try to use 888 config (ES2)");
                found = trySelectConfig( mConfigSpec888_es2 );
                if (!found) {
                    Logger.info("[RENDER] try to use 888X config (ES2)");
                    found = trySelectConfig( mConfigSpec888X_es2 );
                    if (!found) {
                        throw new Exception("Couldn't create surface (ES2)");
                    }
                }
            }
        } else {
            Logger.info("[RENDER] try to use 888 config");
            found = trySelectConfig( mConfigSpec888 );
            if (!found) {
                Logger.info("[RENDER] try to use 888X config");
                found = trySelectConfig( mConfigSpec888X );
                if (!found) {
                    throw new Exception("Couldn't create surface");
                }
            }
        }

        // ES2 contexts request client version 2; for ES1 a null attribute list gives the default
        // context.
        int[] contextAttrs = mView.getCountry().getGameMain().needOpenGLES2() ? new int[]{ EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE } : null;
        mGLContext = mEGL.eglCreateContext(mGLDisplay, mGLConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
        if (mGLContext == EGL10.EGL_NO_CONTEXT) {
            Logger.error("Couldn't create new context " + GetEGLError() );
            // Cleared so cleanupGL skips destroying a context that was never created.
            mGLContext = null;
            throw new Exception("Couldn't create new context " + GetEGLError() );
        }
        Logger.info("[RENDER] context created");

        if (mGLBufferSurface != null) {
            if(!mEGL.eglMakeCurrent( mGLDisplay, mGLBufferSurface, mGLBufferSurface, mGLContext )) {
                Logger.error("[RENDER] Failed to eglMakeCurrent for mGLBufferSurface " + GetEGLError());
            }
        }
    }


    public void makeCurrent(){
        // With a window surface present it is bound directly; otherwise the context goes onto the
        // pbuffer, and with neither only an error is logged.
        if( mGLSurface != null ) {
            if(!mEGL.eglMakeCurrent( mGLDisplay, mGLSurface, mGLSurface, mGLContext )) {
                Logger.error("[RENDER] Failed to eglMakeCurrent " + GetEGLError());
            }
        } else if (mGLContext != null && mGLBufferSurface != null) {
            Logger.info("[RENDER] unbound any surface");
            // Unbinds before binding the pbuffer, matching the order used in destroySurface.
            mEGL.eglMakeCurrent( mGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );

            Logger.info("[RENDER] make current buffer surface");
            if(!mEGL.eglMakeCurrent( mGLDisplay, mGLBufferSurface, mGLBufferSurface, mGLContext)) {
                Logger.error("[RENDER] Failed to eglMakeCurrent for mGLBufferSurface " + GetEGLError());
            }
        } else {
            Logger.error("[RENDER] Failed to eglMakeCurrent no context " + GetEGLError());
        }
    }

    public void runWithContext( Runnable r ) {
        // On HONEYCOMB and later the previous binding is saved and restored; on older versions
        // this renderer's context stays current after the task.
        boolean restoreCurrent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

        EGLContext  savedContext = null;
        EGLSurface  savedDrawSurface = null;
        EGLSurface  savedReadSurface = null;

        if( restoreCurrent ) {
            savedContext = mEGL.eglGetCurrentContext();
            savedDrawSurface = mEGL.eglGetCurrentSurface(EGL10.EGL_DRAW);
            savedReadSurface = mEGL.eglGetCurrentSurface(EGL10.EGL_READ);
        }

        makeCurrent();

        // An exception from the task propagates before the restore below, leaving this context
        // current.
        r.run();

        if( restoreCurrent ) {
            mEGL.eglMakeCurrent(mGLDisplay, savedDrawSurface, savedReadSurface, savedContext );
        }
    }




}

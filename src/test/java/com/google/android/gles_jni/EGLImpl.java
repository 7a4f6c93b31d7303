// Test-side stand-in for the device's EGL (android-all's EGLImpl is native and cannot load on a JVM;
// Robolectric cannot shadow javax.*, and test classes come before android-all on the test class path):
// a GPU with one config whose EGL_MAX_PBUFFER_WIDTH is a phone's. Nothing is ever drawn through it.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    /** A phone GPU's largest texture and pbuffer side, in pixels. */
    public static final int MAX_PBUFFER_WIDTH = 4096;

    /**
     * eglGetDisplay hands out this one display whatever native display is asked for.
     */
    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final EGLConfig config = new EGLConfig() {
    };

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    /**
     * Reports EGL 1.4. A null majorMinor is allowed and just skips reporting the version.
     */
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        // A caller may pass a null or empty array to learn the count first. count always reads 1
        // and must not be null.
        if (configs != null && size > 0) configs[0] = config;
        count[0] = 1;
        return true;
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        // The requested attributes are ignored, so the single config satisfies any request.
        return eglGetConfigs(display, configs, size, count);
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // Pbuffer width and height both report MAX_PBUFFER_WIDTH, so the config is square. Every
        // other attribute reads 0, and the config argument is not checked.
        value[0] = attribute == EGL_MAX_PBUFFER_WIDTH || attribute == EGL_MAX_PBUFFER_HEIGHT ? MAX_PBUFFER_WIDTH : 0;
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        // Succeeds, having no state to release.
        return true;
    }

    public int eglGetError() {
        // No call records an error, so this is always EGL_SUCCESS.
        return EGL_SUCCESS;
    }

    // No contexts or surfaces: this GPU only answers questions about itself.
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) { return EGL_NO_CONTEXT; }
    /**
     * A pbuffer request gets EGL_NO_SURFACE back, the value a caller can test for failure.
     */
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) { return EGL_NO_SURFACE; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
    /**
     * Reports failure, so no context ever becomes current.
     */
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    /**
     * Query calls report failure and leave value untouched.
     */
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    /**
     * Returns null for every name, including the vendor and extension strings.
     */
    public String eglQueryString(EGLDisplay display, int name) { return null; }
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
    /**
     * Thread release and the wait calls report success, as there is nothing pending.
     */
    public boolean eglReleaseThread() { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}

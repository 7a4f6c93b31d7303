// Test-side stand-in for the device's GL binding (android-all's GLImpl is native and cannot load on a
// JVM): empty. EGL10's constants build an EGLContextImpl, which makes one; the EGL stand-in (EGLImpl)
// never draws, so nothing calls it.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}

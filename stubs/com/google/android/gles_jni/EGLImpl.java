// Stand-in for Android's native EGL (the device's display and GPU driver), for running under
// Robolectric, which loads javax.microedition.khronos.egl outside its sandbox: one display, one
// config, one surface and one context, and no call ever fails.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Config queries read 0 for depth, stencil and samples and 8 for any other attribute, and creation
 * calls return the shared objects.
 */
public class EGLImpl implements EGL10 {
	private final EGLDisplay display = new EGLDisplay() {};
	private final EGLConfig config = new EGLConfig() {};
	private final EGLSurface surface = new EGLSurface() {};
	private final EGLContext context = new EGLContextImpl(1);

	public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] num) {
		if (configs != null && size > 0) configs[0] = config;
		if (num != null) num[0] = 1;
		return true;
	}
	public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] num) {
		return eglChooseConfig(d, null, configs, size, num);
	}
	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
		value[0] = attribute == EGL_DEPTH_SIZE || attribute == EGL_STENCIL_SIZE || attribute == EGL_SAMPLES ? 0 : 8;
		return true;
	}
	public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) { return context; }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return surface; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return surface; }
	public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) { return surface; }
	public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
	public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
	public EGLContext eglGetCurrentContext() { return context; }
	public EGLDisplay eglGetCurrentDisplay() { return display; }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return surface; }
	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }
	public int eglGetError() { return EGL_SUCCESS; }
	public boolean eglInitialize(EGLDisplay d, int[] version) {
		if (version != null && version.length >= 2) { version[0] = 1; version[1] = 4; }
		return true;
	}
	public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return true; }
	/**
	 * Leaves value unwritten, unlike real EGL, which stores the queried attribute there.
	 */
	public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return true; }
	/**
	 * Gives an empty string, unlike real EGL, which returns vendor, version or extension text.
	 */
	public String eglQueryString(EGLDisplay d, int name) { return ""; }
	public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return true; }
	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
	public boolean eglTerminate(EGLDisplay d) { return true; }
	public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return true; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}

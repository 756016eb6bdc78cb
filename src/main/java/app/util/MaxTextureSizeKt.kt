/*
 * Reads the GPU's GL_MAX_TEXTURE_SIZE once by creating a throwaway EGL display, config, 64x64
 * pbuffer surface and OpenGL ES 1 context. It queries the value with that context current, then
 * unbinds and destroys everything. The Lazy caches the result, so this setup runs only on the
 * first read of maxTextureSize.
 */
package app.util

import android.opengl.EGL14
import android.opengl.GLES10
import app.logging.Logger
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

/**
 * Retrieves the maximum texture size (`GL_MAX_TEXTURE_SIZE`) for this device,
 * or `4096` if no GL configuration is available.
 */
val maxTextureSizeLazy: Lazy<Int> = lazy {
    val egl = EGLContext.getEGL() as EGL10
    val dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
    val version = IntArray(2)
    egl.eglInitialize(dpy, version)
    // Requests an RGB colour buffer at level 0 that supports pbuffers. EGL_NONE ends the key/value
    // list.
    val configAttributes = intArrayOf(
        EGL10.EGL_COLOR_BUFFER_TYPE,
        EGL10.EGL_RGB_BUFFER,
        EGL10.EGL_LEVEL,
        0,
        EGL10.EGL_SURFACE_TYPE,
        EGL10.EGL_PBUFFER_BIT,
        EGL10.EGL_NONE
    )
    val configs = arrayOfNulls<EGLConfig>(1)
    val configCount = IntArray(1)
    // At most one config is written into configs, and configCount receives how many matched.
    egl.eglChooseConfig(dpy, configAttributes, configs, 1, configCount)
    return@lazy if (configCount[0] == 0) {
        Logger.warn("No GL configurations available. Assuming safe limit of 4096 max texture size.")
        4096
    } else {
        val config = configs[0]
        val pBufferAttributes = intArrayOf(
            EGL10.EGL_WIDTH, 64,
            EGL10.EGL_HEIGHT, 64,
            EGL10.EGL_NONE
        )
        // The small pbuffer exists only so that a context can be made current, because
        // glGetIntegerv reads from the current context.
        val surface = egl.eglCreatePbufferSurface(dpy, config, pBufferAttributes)
        val contextAttributes = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION,
            1,
            EGL10.EGL_NONE
        )
        val context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, contextAttributes)
        egl.eglMakeCurrent(dpy, surface, surface, context)
        val maxSize = IntArray(1)
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0)
        // The context and surface are unbound before they are destroyed so they can be released,
        // and then the display is terminated.
        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
        egl.eglDestroySurface(dpy, surface)
        egl.eglDestroyContext(dpy, context)
        egl.eglTerminate(dpy)
        Logger.debug("GL_MAX_TEXTURE_SIZE: ${maxSize[0]}")
        return@lazy maxSize[0]
    }
}

/**
 * The default lazy is synchronized, so concurrent first reads compute the value only once.
 */
val maxTextureSize: Int get() = maxTextureSizeLazy.value

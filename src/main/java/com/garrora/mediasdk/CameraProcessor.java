/*
 * Renders camera frames from an external OES texture into an offscreen pbuffer of the output size.
 * setupInput must run first: it creates the EGL display, context and pbuffer, makes them current,
 * and builds the texture and shader program that processe uses on each frame. processe combines
 * the SurfaceTexture transform with a rotation about the z axis and waits with glFinish until the
 * draw completes. destory frees the GL objects and EGL state and does nothing before setupInput
 * has run or after it has already run once.
 */
package com.garrora.mediasdk;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Turns camera frames that arrive as an OES texture into frames of the output size: an EGL
 * context of its own, current on the thread that calls setupInput, draws the camera texture,
 * turned by the rotation, into an output-sized pbuffer, where the engine reads the frame.
 */
public class CameraProcessor {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMatrix * aPosition;\n"
                    + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    /**
     * Four vertices of a triangle strip that cover the whole viewport; each row is x, y followed
     * by texture s, t, so one vertex spans 16 bytes.
     */
    private static final float[] QUAD = {
            // x, y, s, t
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final int mOutputWidth;
    private final int mOutputHeight;
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;
    private int mTexture;
    private int mProgram;
    /**
     * Degrees about the z axis, applied to the output positions in processe.
     */
    private int mRotate;
    private int mVideoFilter;
    private final FloatBuffer mQuad;

    public CameraProcessor(int outputWidth, int outputHeight) {
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        // A direct buffer in native byte order, as glVertexAttribPointer with a client-side buffer
        // requires; 16 floats times 4 bytes gives 64 bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
    }

    /**
     * Makes the context current and returns the camera texture's name.
     */
    public int setupInput(int captureWidth, int captureHeight) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor EGL version in its two slots.
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        // Requires RGBA 8888, ES 2 rendering and pbuffer support; only the first matching config
        // is taken.
        int[] configAttribs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        // Client version 2 matches the GLES20 calls and shaders used below.
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer takes the output size, not the capture size.
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, mOutputWidth, EGL14.EGL_HEIGHT, mOutputHeight, EGL14.EGL_NONE}, 0);
        // From here the context is current on the calling thread; processe and destory must be
        // called on that same thread.
        EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        // External textures allow only LINEAR or NEAREST filtering and CLAMP_TO_EDGE wrapping,
        // which is why no mipmaps or repeat are set.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        return mTexture;
    }

    public void setRotate(int degrees) {
        mRotate = degrees;
    }

    /**
     * The engine picks the filter; frames are drawn as they are.
     */
    public void setVideoFilter(int filter) {
        mVideoFilter = filter;
    }

    /**
     * Draws the latest camera image into the output. texMatrix is the SurfaceTexture's transform;
     * null means none.
     */
    public void processe(float[] texMatrix) {
        // The array is copied, so the caller's array is not kept; without a transform the identity
        // leaves texture coordinates unchanged.
        float[] texTransform = new float[16];
        if (texMatrix != null) {
            System.arraycopy(texMatrix, 0, texTransform, 0, 16);
        } else {
            Matrix.setIdentityM(texTransform, 0);
        }
        float[] rotation = new float[16];
        // Example: mRotate 90 turns the quad corner (1, -1) into (1, 1), a quarter turn
        // counterclockwise in output space.
        Matrix.setRotateM(rotation, 0, mRotate, 0f, 0f, 1f);

        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        // uMatrix moves the positions and uTexMatrix the texture coordinates; both locations are
        // looked up on every frame.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMatrix"), 1, false, rotation, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, texTransform, 0);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        // Offset 0 points aPosition at x, y and offset 2 floats points aTexCoord at s, t; the
        // 16-byte stride steps one vertex at a time.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices as a strip make the two triangles of the full-screen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until drawing completes, so the pbuffer holds the finished frame when this
        // returns.
        GLES20.glFinish();
    }

    public void destory() {
        // This guard makes a second call, or a call before setupInput, do nothing.
        if (mDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
        GLES20.glDeleteProgram(mProgram);
        // The context is released from the thread before the surface and context are destroyed.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglTerminate(mDisplay);
        // Resetting the display lets the guard above stop a second teardown.
        mDisplay = EGL14.EGL_NO_DISPLAY;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

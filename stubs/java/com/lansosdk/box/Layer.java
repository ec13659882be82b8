/*
 * Stand-in for the unavailable video engine (com.lansosdk): the base of every layer of a pad.
 *
 * The pads drive a layer through one set of calls: setup, markPending, markRemoved, setFrameTime,
 * renderToTexture, beforeDraw, draw, afterDraw, drawLayer, releaseLayer, switchFilter and
 * switchFilterList. Each layer family of the box files overrides its own steps (BitmapLayer:
 * initLayer/waitFrame/updateTexture/drawFrame...; MVLayer and SubLayer: onPrepare/awaitReady/
 * selectFrame/onUpdate/onDraw...; VideoLayer: onCreate/waitForCreate/onPrepareDraw/onDraw...;
 * ViewLayer and YUVLayer: init/waitForInit/updateFrame/renderToFrameBuffer/renderToTarget...).
 * Each step is declared here with an empty default, and every driving call runs the steps of all
 * families in one fixed order, so a layer's own overrides are the ones that act.
 * Nothing here draws: the stand-in engine does not render.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;

public abstract class Layer {

    // pad size (padWidth/padHeight; BitmapLayer reads the same values as width/height)
    protected int padWidth;
    protected int padHeight;
    protected int width;
    protected int height;

    // size of the layer's own picture
    protected int layerWidth;
    protected int layerHeight;
    protected int scaledWidth;
    protected int scaledHeight;
    protected int sourceWidth;
    protected int sourceHeight;
    protected int displayWidth;
    protected int displayHeight;

    // the drawing filter of each layer family
    protected ImageFilter filter;
    protected ImageFilter renderer;
    protected ImageFilter imageFilter;
    protected ImageFilter layerFilter;
    /** Program the layer draws its texture with; null means the filter's own. */
    protected BlurProgram renderProgram;
    /** Target the layer draws into; null means the pad's current target. */
    protected OffscreenBuffer outputTarget;

    protected int inputTexture;
    protected int layerTexture;
    protected long padTimeUs;
    protected boolean ready;
    protected String layerTag;
    protected DrawPadUpdateMode updateMode;
    protected Handler handler;
    protected onMVLayerEndListener endListener;

    private b.a.a.a.a.x currentFilter;
    private ArrayList currentFilterList;
    private int visibility = View.VISIBLE;
    private boolean started;
    private boolean removed;
    private boolean released;
    private int drawTexture;
    private float positionX;
    private float positionY;
    private float rotation;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float red = 1.0f;
    private float green = 1.0f;
    private float blue = 1.0f;
    private final float[] modelMatrix = new float[16];
    private final float[] textureMatrix = new float[16];

    public Layer(int padWidth, int padHeight, b.a.a.a.a.x filter, DrawPadUpdateMode mode) {
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        this.width = padWidth;
        this.height = padHeight;
        this.layerWidth = padWidth;
        this.layerHeight = padHeight;
        this.currentFilter = filter;
        this.updateMode = mode;
        this.layerTag = getClass().getSimpleName();
        this.positionX = padWidth / 2.0f;
        this.positionY = padHeight / 2.0f;
        android.opengl.Matrix.setIdentityM(modelMatrix, 0);
        android.opengl.Matrix.setIdentityM(textureMatrix, 0);
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        if (looper != null) {
            handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 7804) {
                        long timeUs = ((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL);
                        notifyProgress(Layer.this, timeUs);
                        onLayerProgress(Layer.this, timeUs);
                    }
                }
            };
        }
    }

    // ---------------------------------------------------------------- calls made by the pads

    /** Creates the layer's resources on the pad's thread. */
    protected void setup() {
        initLayer();
        onPrepare();
        onCreate();
        init();
        synchronized (this) {
            ready = true;
        }
    }

    /** The layer was queued for another thread's setup: waits until that setup has run. */
    protected void markPending() {
        waitFrame();
        awaitReady();
        waitForCreate();
        waitForInit();
    }

    /** The layer was queued for removal: it stops drawing now. */
    protected void markRemoved() {
        synchronized (this) {
            removed = true;
        }
        markFinished();
        onLayerStop();
        stopSubLayers();
    }

    /** Time of the frame the pad is about to draw, in microseconds. */
    protected void setFrameTime(long timeUs) {
        padTimeUs = timeUs;
    }

    /** Brings this frame's picture into the layer's texture. */
    protected void renderToTexture() {
        if (removed || released) {
            return;
        }
        updateTexture();
        selectFrame();
        onUpdate();
        updateFrame();
        onPrepareDraw();
        renderToFrameBuffer();
        onFrameReady();
    }

    protected void beforeDraw() {
        beginUpdate();
    }

    /** Draws the layer's texture into the current target. */
    protected void draw() {
        if (removed || released || !isVisible()) {
            return;
        }
        drawFrame();
        onDraw();
        renderToTarget();
    }

    protected void afterDraw() {
        onDrawEnd();
        endUpdate();
    }

    /** Called once per pass of the pad's loop. */
    protected void drawLayer() {
        if (!started && !removed && !released) {
            started = true;
            onStart();
            resumeSubLayers();
        }
    }

    protected void releaseLayer() {
        if (released) {
            return;
        }
        released = true;
        onRelease();
        release();
    }

    protected void setLayerIndex(int index) {
    }

    protected void switchFilter(b.a.a.a.a.x newFilter) {
        synchronized (this) {
            currentFilter = newFilter;
            currentFilterList = null;
        }
    }

    protected void switchFilterList(ArrayList filterList) {
        synchronized (this) {
            currentFilterList = filterList;
            currentFilter = null;
        }
    }

    /** Sets the filter BitmapGetFilters renders with. */
    protected void applyFilter(b.a.a.a.a.x newFilter) {
        switchFilter(newFilter);
    }

    // ---------------------------------------------------------------- public settings

    public int getPadWidth() {
        return padWidth;
    }

    public int getPadHeight() {
        return padHeight;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
        ImageFilter f = drawingFilter();
        if (f != null) {
            f.setPosition(x, y);
        }
    }

    public void setRotate(float angle) {
        rotation = angle;
        ImageFilter f = drawingFilter();
        if (f != null) {
            f.setRotation(angle);
        }
    }

    public void setScale(float scale) {
        setScale(scale, scale);
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
        ImageFilter f = drawingFilter();
        if (f != null) {
            f.setSize(layerWidth * x, layerHeight * y);
        }
    }

    /** Sets the size the layer is drawn at, in pad pixels. */
    public void setScaledValue(float w, float h) {
        scaledWidth = (int) w;
        scaledHeight = (int) h;
        ImageFilter f = drawingFilter();
        if (f != null) {
            f.setSize(w, h);
        }
    }

    /** Colour factors (0..1) the layer is drawn with. */
    public void setRedPercent(float value) {
        red = value;
        applyColor();
    }

    public void setGreenPercent(float value) {
        green = value;
        applyColor();
    }

    public void setBluePercent(float value) {
        blue = value;
        applyColor();
    }

    public void setAlphaPercent(float value) {
    }

    /** Texture of the layer this sub layer is drawn over. */
    public void setParentTexture(int texture) {
        inputTexture = texture;
    }

    public boolean isVisible() {
        return visibility == View.VISIBLE;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    // ---------------------------------------------------------------- helpers for the layers

    protected final void applyScaledSize() {
        layerWidth = scaledWidth;
        layerHeight = scaledHeight;
    }

    protected final void bindTexture(int texture) {
        inputTexture = texture;
    }

    protected final void setLayerTexture(int texture) {
        layerTexture = texture;
    }

    protected final void setDrawTexture(int texture) {
        drawTexture = texture;
    }

    protected final int getDrawTexture() {
        return drawTexture;
    }

    protected final void setTextureId(int texture) {
        drawTexture = texture;
    }

    protected final int getOutputFrame() {
        return drawTexture;
    }

    protected final float[] getTextureMatrix() {
        return textureMatrix;
    }

    protected final float[] getModelMatrix() {
        android.opengl.Matrix.setIdentityM(modelMatrix, 0);
        android.opengl.Matrix.translateM(modelMatrix, 0, positionX, positionY, 0f);
        android.opengl.Matrix.rotateM(modelMatrix, 0, rotation, 0f, 0f, 1f);
        android.opengl.Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1f);
        return modelMatrix;
    }

    /** True while the layer is in its pad and not being removed. */
    protected final boolean isAttached() {
        return ready && !removed && !released;
    }

    /** True when the layer draws with a filter of its own. */
    protected final boolean isCustomRender() {
        return currentFilter != null || currentFilterList != null;
    }

    /** True when the layer draws with the default pass-through filter. */
    protected final boolean isFallbackRender() {
        return !isCustomRender();
    }

    /** True when the layer draws straight into the pad's target (no filter pass). */
    protected final boolean isDirectMode() {
        return isFallbackRender();
    }

    protected final boolean isFboReady() {
        return ready && !released;
    }

    protected final boolean isScreenReady() {
        return ready && !released;
    }

    protected final void notifyPrepared() {
        synchronized (this) {
            ready = true;
        }
    }

    protected final void afterCreate() {
        notifyPrepared();
    }

    protected final void onInitFinished() {
        notifyPrepared();
    }

    /** An MV layer went back to its start. */
    protected final void notifyLoop() {
    }

    /** A layer drew its first frame. */
    protected final void onFirstFrame() {
    }

    private void applyColor() {
        ImageFilter f = drawingFilter();
        if (f != null) {
            f.setColor(red, green, blue);
        }
    }

    private ImageFilter drawingFilter() {
        if (imageFilter != null) {
            return imageFilter;
        }
        if (layerFilter != null) {
            return layerFilter;
        }
        if (renderer != null) {
            return renderer;
        }
        return filter;
    }

    // ---------------------------------------------------------------- steps each family overrides

    protected int initLayer() {
        return 0;
    }

    protected int onPrepare() {
        return 0;
    }

    protected int onCreate() {
        return 0;
    }

    protected int init() {
        return 0;
    }

    protected boolean waitFrame() {
        return true;
    }

    protected boolean awaitReady() {
        return true;
    }

    protected boolean waitForCreate() {
        return true;
    }

    protected boolean waitForInit() {
        return true;
    }

    protected boolean isReady() {
        synchronized (this) {
            return ready;
        }
    }

    protected boolean isFrameReady() {
        return true;
    }

    protected boolean isFrameUpdated() {
        return true;
    }

    protected void onStart() {
    }

    protected boolean selectFrame() {
        return true;
    }

    protected void updateTexture() {
    }

    protected void onUpdate() {
    }

    protected void updateFrame() {
    }

    protected void onPrepareDraw() {
    }

    protected void renderToFrameBuffer() {
    }

    protected void onFrameReady() {
    }

    protected void beginUpdate() {
    }

    protected void drawFrame() {
    }

    protected void onDraw() {
    }

    protected void renderToTarget() {
    }

    protected void onDrawEnd() {
    }

    protected void endUpdate() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void pauseSubLayers() {
    }

    protected void resumeSubLayers() {
    }

    protected void stopSubLayers() {
    }

    protected void onLayerStop() {
    }

    protected void markFinished() {
    }

    protected boolean isFinished() {
        return removed;
    }

    protected void onRelease() {
    }

    protected void release() {
    }

    protected void notifyProgress(Layer layer, long timeUs) {
    }

    protected void onLayerProgress(Layer layer, long timeUs) {
    }
}

package rs.lib.mp.pixi;

import android.opengl.GLES20;

import debug.DebugFlags;
import gl.ShaderManager;
import j8.Ticker;
import rs.core.event.Signal;
import rs.core.thread.ThreadController;
import y7.Clock;

/**
 * The GL renderer hub of one GL surface: its textures and shaders, the stage it draws, the
 * projection for its size, the per-frame ticker and the queue of work for its GL thread. Built on
 * that thread. The platform's renderer (the Android one) drives the frame and the surface events.
 */
public class Renderer {
    public final String name;
    private final ThreadController thread;
    private final MpTextureManager textureManager;
    private final ShaderManager shaderManager;
    private final Ticker ticker = new Ticker();
    private final Signal<Object> resizeSignal = new Signal<>();
    public final Signal<Object> surfaceDropped = new Signal<>();
    /**
     * Dispatched when the renderer gets a (new) stage.
     */
    public final Signal<Object> stageEvent = new Signal<>();
    private Stage stage;
    private SpriteBatch batch;
    private boolean contextBound;
    private boolean contextLost;
    private boolean disposed;
    private boolean busy;
    private int width;
    private int height;
    private float alpha = 1f;
    private Rectangle clipRect;
    private float[] transform;
    private float[] renderMatrix;
    private final float[] projection = new float[16];
    /**
     * Objects that draw into their own texture before each frame (ScreenTextureObject); they
     * register while on the stage.
     */
    public final java.util.ArrayList<TextureCallback> textureCallbacks = new java.util.ArrayList<>();

    public Renderer(String name) {
        this.name = name;
        // Throws NullPointerException ("ThreadController") when built on a thread without a
        // controller.
        this.thread = java.util.Objects.requireNonNull(Clock.currentThreadController(), "ThreadController");
        textureManager = new MpTextureManager(this);
        shaderManager = new ShaderManager();
        // Gives a usable projection before the surface reports a size. glViewport is skipped
        // because no context is bound yet.
        setSize(1, 1);
    }

    public Stage stage() {
        return stage;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Dispatches on every call, including a null stage or the same one.
        stageEvent.dispatch();
    }

    public MpTextureManager getTextureManager() {
        return textureManager;
    }

    public MpTextureManager textureManager() {
        return textureManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    public ShaderManager shaderManager() {
        return shaderManager;
    }

    public Ticker getTicker() {
        return ticker;
    }

    /**
     * The frame ticker, as the clock that animations run by.
     */
    public Ticker getClock() {
        return ticker;
    }

    public ThreadController getThread() {
        return thread;
    }

    /**
     * The thread that runs the renderer's load tasks: its own thread.
     */
    public ThreadController getTaskThread() {
        return thread;
    }

    public void post(Runnable r) {
        // Adapts the Runnable to the Kotlin lambda, which must return Unit.
        thread.post(() -> {
            r.run();
            return kotlin.Unit.INSTANCE;
        });
    }

    public void postToGl(Runnable r) {
        // Same queue as post(): the renderer's thread is its GL thread.
        post(r);
    }

    public Signal<Object> getResizeSignal() {
        return resizeSignal;
    }

    public boolean isContextBound() {
        return contextBound;
    }

    public void setContextBound(boolean value) {
        contextBound = value;
    }

    public boolean isContextLost() {
        return contextLost;
    }

    /**
     * The GL surface went away with its textures and shaders: shader objects set up again on
     * their next render.
     */
    public void dropSurface() {
        contextLost = true;
        // Dropped so that getBatch() builds a new batch for the next context.
        batch = null;
        surfaceDropped.dispatch();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isActive() {
        return contextBound && !contextLost && !disposed;
    }

    public boolean isIdle() {
        return !busy;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rectangle clipRect) {
        this.clipRect = clipRect;
    }

    public float[] getTransform() {
        return transform;
    }

    public void setTransform(float[] transform) {
        this.transform = transform;
    }

    public float[] getRenderMatrix() {
        return renderMatrix;
    }

    public boolean useSeparateAlphaBlend() {
        return true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int screenWidth() {
        return width;
    }

    public int screenHeight() {
        return height;
    }

    /**
     * Column-major orthographic projection of the surface: (0, 0) top left, y down, one unit a pixel.
     */
    public float[] projectionMatrix() {
        return projection;
    }

    /**
     * The surface got a new size: sets the viewport and projection, then dispatches the resize signal.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
        java.util.Arrays.fill(projection, 0f);
        // Maps pixels to clip space. With w 800, x 400 gives 0; y 0 gives 1, the top, because of
        // the negative y scale.
        projection[0] = 2f / w;
        projection[5] = -2f / h;
        projection[10] = -1f;
        // Column-major translation (entries 12 and 13) moves the origin to the top left corner.
        projection[12] = -1f;
        projection[13] = 1f;
        projection[15] = 1f;
        // Without a bound context only the projection and the size change.
        if (contextBound) GLES20.glViewport(0, 0, w, h);
        resizeSignal.dispatch();
    }

    public SpriteBatch getBatch() {
        if (batch == null) batch = new SpriteBatch(this, new platform.NativeApi());
        return batch;
    }

    /**
     * One frame: runs the ticker, lets the texture callbacks draw their textures, then draws the stage.
     */
    public void renderFrame(long time) {
        busy = true;
        ticker.tick(time);
        // Iterates a copy so callbacks may unregister while they run. Textures are drawn before
        // the stage that shows them.
        for (TextureCallback callback : new java.util.ArrayList<>(textureCallbacks)) {
            callback.onLoaded(this);
        }
        if (stage != null) getBatch().renderStage();
        busy = false;
    }

    public void beginRender() {
        busy = true;
    }

    public void render(DisplayObject dob) {
        getBatch().drawObject(dob);
    }

    public void endRender() {
        getBatch().flush();
        busy = false;
    }

    /**
     * Draws what is batched now.
     */
    public void flush() {
        // Without a batch there is nothing to draw.
        if (batch != null) batch.flush();
    }

    public void afterRender() {
        // Clears the flag that dispatchChangeFlag and requestFrame set.
        thread.setChangeFlag(false);
    }

    public void trace(String s) {
        if (DebugFlags.getGlLog()) rs.core.MpLoggerKt.log("GL: " + s);
    }

    public void dispose() {
        // Disposes once: the stage goes with it and the renderer keeps no stage.
        if (disposed) return;
        disposed = true;
        if (stage != null) stage.dispose();
        stage = null;
    }
}

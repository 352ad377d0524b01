package gpu;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * GPU stand-in: under Robolectric a GLSurfaceView gets no EGL surface, so its GL thread never calls
 * its renderer. This shadow keeps the renderer and calls it on the main looper as a GL thread with
 * a surface would: onSurfaceCreated once the view is attached and laid out, onSurfaceChanged with
 * the view's size whenever that changes, then onDrawFrame every 16 ms while resumed (or once per
 * requestRender when the render mode is "when dirty"). queueEvent runs its work on the main looper.
 * The context is never lost. Nothing is drawn. Registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {
    private static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::frame;
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean surfaceCreated;
    private int width;
    private int height;
    private boolean paused;
    private boolean scheduled;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        schedule(0);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        schedule(0);
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        schedule(0);
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        handler.post(r);
    }

    @Override
    @Implementation
    protected void onPause() {
        paused = true;
        scheduled = false;
        handler.removeCallbacks(frame);
    }

    @Override
    @Implementation
    protected void onResume() {
        paused = false;
        schedule(0);
    }

    private void schedule(long delayMs) {
        if (scheduled || paused || renderer == null) return;
        scheduled = true;
        handler.postDelayed(frame, delayMs);
    }

    private void frame() {
        scheduled = false;
        int w = view.getWidth();
        int h = view.getHeight();
        if (!view.isAttachedToWindow() || w == 0 || h == 0) {
            // No surface yet: look again next frame.
            schedule(FRAME_MS);
            return;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            // GLSurfaceView passes a GL10 and an EGLConfig; this stub passes null to every
            // renderer callback.
            renderer.onSurfaceCreated(null, null);
        }
        if (w != width || h != height) {
            width = w;
            height = h;
            renderer.onSurfaceChanged(null, w, h);
        }
        renderer.onDrawFrame(null);
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) schedule(FRAME_MS);
    }
}

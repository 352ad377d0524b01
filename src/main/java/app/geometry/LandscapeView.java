package app.geometry;

import app.scene.SceneModel;
import app.sky.ClassicSkyActor;
import ba.Projector;
import rs.core.event.Signal;
import rs.core.task.Task;
import rs.core.task.TaskEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.lib.mp.model.landscape.LandscapeTransform;
import yo.lib.mp.model.landscape.LandscapeViewInfo;

/**
 * One picture view of a landscape, a part under Landscape.viewsPart. Its display object (the
 * content) sits in the landscape and holds the view's parts (sky, picture); the content is scaled
 * to cover the landscape's view size (landscapeWidth x landscapeHeight art px), then zoomed and
 * panned by the view's transform, never uncovering the view.
 */
public abstract class LandscapeView extends ActorComponent {
    private final LandscapeViewInfo info;
    private final SceneModel sceneModel = new SceneModel();
    private final LandscapeTransform transform = new LandscapeTransform();
    public final Signal<Object> onReady = new Signal<>();
    protected ClassicSkyActor classicSky;
    private Projector projector;
    private ViewContext viewContext;
    private boolean preloaded;
    private boolean preloadAsync;
    private Task preloadTask;
    private boolean fitToViewportWidth;
    private int landscapeWidth;
    private int landscapeHeight;
    private LandscapeTransform animationTarget;
    private Runnable animationCallback;
    private final rs.core.event.EventListener<Long> animationListener = delta -> stepAnimation(delta);

    public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super("view");
        this.landscape = landscape;
        this.info = info;
    }

    public LandscapeViewInfo getInfo() {
        return info;
    }

    @Override
    public Landscape getLandscape() {
        return landscape;
    }

    public SceneModel getSceneModel() {
        return sceneModel;
    }

    public ClassicSkyActor getClassicSky() {
        if (classicSky == null) throw new IllegalStateException("The view has no sky, name=" + name);
        return classicSky;
    }

    public yo.lib.mp.gl.landscape.sky.model.SkyModel getSkyModel() {
        return getClassicSky().getSky().getSkyModel();
    }

    /**
     * The context as this view's actors see it.
     */
    public ViewContext getViewContext() {
        // Made on first use with the context of that moment, then kept.
        if (viewContext == null) viewContext = new ViewContext(getContext());
        return viewContext;
    }

    /**
     * View px per art px at the view's scale and zoom.
     */
    public float getPixelScale() {
        // E.g. view 1000 px wide, landscape 2000 art px, zoom 2: 0.5 * 2 = 1.
        return getVerticalScale() * transform.getScale();
    }

    /**
     * The sun is up and its centre is within the view.
     */
    public boolean sunOnScreen() {
        yo.lib.mp.gl.landscape.sky.model.SkyModel sky = getSkyModel();
        if (!sky.isSunVisible()) return false;
        rs.lib.mp.pixi.Point p = sky.sunPosition(new rs.lib.mp.pixi.Point());
        getDisplayRoot().localToGlobal(p, p);
        // The bounds are inclusive, so a sun centre on an edge counts as on screen.
        return p.getX() >= 0 && p.getX() <= getViewWidth() && p.getY() >= 0 && p.getY() <= getViewHeight();
    }

    /**
     * How much of a sun disc at (x, y) with radius r (view px) the view shows: the part of its
     * height above the view's bottom edge, 0 when it is beside the view.
     */
    public float sunBrightnessAt(float x, float y, float r) {
        // E.g. view height 800, r = 10, y = 805: (800 - 795) / 20 = 0.25. A radius of 0 or less is
        // taken as a point.
        if (x < -r || x > getViewWidth() + r) return 0f;
        if (r <= 0f) return y <= getViewHeight() ? 1f : 0f;
        return Math.max(0f, Math.min(1f, (getViewHeight() - (y - r)) / (2 * r)));
    }

    public boolean isSkyVisible() {
        return classicSky != null;
    }

    public Projector getProjector() {
        if (projector == null) throw new IllegalStateException("projector is null");
        return projector;
    }

    public void setProjector(Projector value) {
        projector = value;
    }

    public boolean getHasProjector() {
        return projector != null;
    }

    /**
     * Builds the view's own parts.
     */
    public void build() {
        doBuild();
    }

    protected void doBuild() {
    }

    public void setPreloadAsync(boolean value) {
        preloadAsync = value;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * The view's preload, or null when it is preloaded (a view with nothing to load is preloaded
     * at once).
     */
    @Override
    public Task createPreloadTask() {
        // While a preload runs, the same task is returned. After a failure, preloaded stays false
        // and the next call builds a new task.
        if (preloaded) return null;
        if (preloadTask != null) return preloadTask;
        Task t = super.createPreloadTask();
        if (t == null) {
            preloaded = true;
            return null;
        }
        preloadTask = t;
        t.onFinishSignal.add((rs.core.event.EventListener<TaskEvent>) e -> {
            preloadTask = null;
            if (e.getTask().isSuccess()) preloaded = true;
        });
        return t;
    }

    @Override
    protected DisplayObject doCreateContent() {
        DisplayObjectContainer content = new DisplayObjectContainer();
        content.setName(name);
        return content;
    }

    @Override
    protected DisplayObjectContainer getContentParent() {
        // The content goes straight into the landscape, not into a parent's container.
        return landscape;
    }

    @Override
    protected void doStart() {
        // Laid out before onReady, so listeners see the content placed.
        layout();
        onReady.dispatch();
    }

    @Override
    protected void onLayout() {
        layout();
    }

    public DisplayObjectContainer getDisplayRoot() {
        return (DisplayObjectContainer) getDob();
    }

    public int getLandscapeWidth() {
        // A size of 0 or less falls back to the view size.
        return landscapeWidth > 0 ? landscapeWidth : getViewWidth();
    }

    public int getLandscapeHeight() {
        return landscapeHeight > 0 ? landscapeHeight : getViewHeight();
    }

    public void setLandscapeSize(int width, int height) {
        landscapeWidth = width;
        landscapeHeight = height;
        layout();
    }

    public int getViewWidth() {
        // At least 1, so the scale divisions never divide by zero.
        return Math.max(landscape.getViewWidth(), 1);
    }

    public int getViewHeight() {
        return Math.max(landscape.getEffectiveHeight(), 1);
    }

    public float getWidth() {
        return getLandscapeWidth();
    }

    /**
     * The width of the landscape (art px) that the view shows at its scale and zoom.
     */
    public float getVisibleWidth() {
        return getViewWidth() / (getVerticalScale() * transform.getScale());
    }

    /**
     * The landscape x (art px) at the view's left edge.
     */
    public float getVisibleLeft() {
        return -getDob().getX() / getPixelScale();
    }

    public float getTop() {
        return 0f;
    }

    public float getBottom() {
        return getLandscapeHeight();
    }

    public float getVectorScale() {
        return 1f;
    }

    /**
     * The view this one is part of, else this view.
     */
    public LandscapeView getParentView() {
        return getParent() != null ? getParent().getLandscapeView() : this;
    }

    public boolean getFitToViewportWidth() {
        return fitToViewportWidth;
    }

    public void setFitToViewportWidth(boolean value) {
        fitToViewportWidth = value;
        layout();
    }

    /**
     * Art px to view px at zoom 1: fills the view width, or covers the whole view.
     */
    public float getVerticalScale() {
        float sx = getViewWidth() / (float) getLandscapeWidth();
        if (fitToViewportWidth) return sx;
        // The larger ratio covers the view. E.g. view 1000x800, landscape 2000x1000: max(0.5, 0.8)
        // = 0.8, giving 1600x800. Fitting the width alone may leave a gap below.
        return Math.max(sx, getViewHeight() / (float) getLandscapeHeight());
    }

    public float getZoom() {
        return transform.getScale();
    }

    public LandscapeTransform getTransform() {
        return transform;
    }

    public void panBy(float dx, float dy) {
        transform.getPan().setX(transform.getPan().getX() + dx);
        transform.getPan().setY(transform.getPan().getY() + dy);
        layout();
    }

    /**
     * Zooms to z (at least 1) keeping the view point (px, py) in place.
     */
    public void zoomTo(float z, float px, float py) {
        float old = transform.getScale();
        // The zoom is clamped to [1, 4]; zoom 1 is the fitted scale, so zooming out never uncovers
        // the view.
        z = Math.max(1f, Math.min(z, 4f));
        float k = z / old;
        transform.setScale(z);
        // The pan is from the pivot at the view's centre, so the point is taken from the centre too.
        px -= getViewWidth() / 2f;
        py -= getViewHeight() / 2f;
        // The point keeps its place: new pan = p - (p - pan) * k. E.g. k = 2, p = 100, pan 0 gives
        // pan -100.
        transform.getPan().setX(px - (px - transform.getPan().getX()) * k);
        transform.getPan().setY(py - (py - transform.getPan().getY()) * k);
        layout();
    }

    /**
     * t's scale is the view's scale (view px per art px), as an editor that fits the whole
     * landscape gives it; it is kept as the zoom over the fitted scale.
     */
    public void applyTransform(LandscapeTransform t) {
        // E.g. t's scale 1.6 over a fitted scale of 0.8 is kept as zoom 2. This zoom is not
        // clamped.
        transform.setScale(t.getScale() / getVerticalScale());
        transform.getPan().copyFrom(t.getPan());
        layout();
    }

    /**
     * Moves the transform to target (null: the fitted one) over a quarter second of frames, then
     * calls callback.
     */
    public void animateTransform(LandscapeTransform target, kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        // The target is copied, so later changes to the caller's transform do not move the
        // animation.
        animationTarget = target != null ? target.copy() : new LandscapeTransform();
        animationCallback = callback::invoke;
        landscape.getRenderer().getTicker().getOnTick().add(animationListener);
    }

    private void stepAnimation(long delta) {
        LandscapeTransform target = animationTarget;
        if (target == null) return;
        // Each tick moves the fraction delta / 62.5 of the rest of the way, at most all of it,
        // e.g. 16 ms gives 0.256. A non-positive delta moves a quarter.
        float f = Math.min(1f, delta / 250f * 4f);
        if (delta <= 0) f = 0.25f;
        transform.setScale(transform.getScale() + (target.getScale() - transform.getScale()) * f);
        transform.getPan().setX(transform.getPan().getX() + (target.getPan().getX() - transform.getPan().getX()) * f);
        transform.getPan().setY(transform.getPan().getY() + (target.getPan().getY() - transform.getPan().getY()) * f);
        // Close enough means scale within 0.001 and pan within 0.5 px. The transform then snaps to
        // the target exactly.
        boolean done = Math.abs(transform.getScale() - target.getScale()) < 0.001f
                && Math.abs(transform.getPan().getX() - target.getPan().getX()) < 0.5f
                && Math.abs(transform.getPan().getY() - target.getPan().getY()) < 0.5f;
        if (done) {
            transform.setScale(target.getScale());
            transform.getPan().copyFrom(target.getPan());
            layout();
            animationTarget = null;
            landscape.getRenderer().getTicker().getOnTick().remove(animationListener);
            // Cleared before running, so the callback can start another animation.
            Runnable cb = animationCallback;
            animationCallback = null;
            if (cb != null) cb.run();
        } else {
            layout();
        }
    }

    /**
     * Places the content: fitted scale times zoom, the manifest's pivot (landscape orientation;
     * without one, the top left corner) at the view's centre, moved by the pan, kept inside the
     * covered area.
     */
    private void layout() {
        DisplayObject content = getDob();
        if (content == null) return;
        float scale = getVerticalScale() * transform.getScale();
        // Negative when the content is larger than the view. The pan is then kept between this and
        // 0, so no edge of the view shows past the content.
        float minX = getViewWidth() - getLandscapeWidth() * scale;
        float minY = getViewHeight() - getLandscapeHeight() * scale;
        LandscapeManifest.OrientationInfo size = info.getOwner().getManifest().getOrientationInfo(2);
        float x = getViewWidth() / 2f - (size != null ? size.getPivot().getX() * scale : 0f);
        float y = getViewHeight() / 2f - (size != null ? size.getPivot().getY() * scale : 0f);
        // The pan is stored clamped, so pushing past an edge does not build up pan to undo later.
        transform.getPan().setX(clamp(x + transform.getPan().getX(), Math.min(minX, 0f), Math.max(minX, 0f)) - x);
        transform.getPan().setY(clamp(y + transform.getPan().getY(), Math.min(minY, 0f), Math.max(minY, 0f)) - y);
        content.setScale(scale);
        content.setX(x + transform.getPan().getX());
        content.setY(y + transform.getPan().getY());
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }

    @Override
    protected void doDispose() {
        // A pending animation stops without calling its callback.
        if (animationTarget != null) landscape.getRenderer().getTicker().getOnTick().remove(animationListener);
    }
}

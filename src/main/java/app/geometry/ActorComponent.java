package app.geometry;

import java.util.ArrayList;
import java.util.List;

import app.landscape.LandscapeStage;
import app.thunder.Actor;
import app.thunder.LandscapeContextDelta;
import rs.core.task.CompositeTask;
import rs.core.task.Task;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Renderer;

/**
 * A landscape part: a node of the landscape's part tree (Landscape.rootPart) with one lifecycle.
 * A part is initialised when it joins an initialised tree, attached when the landscape is
 * activated (or when it joins an attached parent), detached on deactivate and disposed with its
 * parent. On attach it gets its display object: the one doCreateContent() makes (added to the
 * parent's container), or else the one its parent finds under the part's name. The tree spells
 * each hook in several ways; every spelling of a moment is called at that moment.
 */
public class ActorComponent {
    protected String name;
    protected final String label;
    private ActorComponent parent;
    private final ArrayList<ActorComponent> children = new ArrayList<>();
    Landscape landscape;
    protected boolean initialized;
    protected boolean attached;
    protected boolean disposed;
    private boolean play;
    private DisplayObject dob;
    private DisplayObject contentDob;
    private float eigenScale = 1f;
    private boolean ownsDob;
    private float initialAlpha = Float.NaN;
    private boolean loadTaskEnabled;
    private Task loadTask;
    /**
     * Distance of the part in meters for its colours; NaN: no distance (no haze).
     */
    protected float distance = Float.NaN;

    public ActorComponent() {
        this(null, null);
    }

    public ActorComponent(String name) {
        this(name, null);
    }

    public ActorComponent(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ActorComponent getParent() {
        return parent;
    }

    public List<ActorComponent> getChildren() {
        return children;
    }

    /**
     * Walks up to the first part that has a landscape set and throws when the root has none, so a
     * part must be in a landscape tree before it asks for one.
     */
    public Landscape getLandscape() {
        if (landscape != null) return landscape;
        if (parent == null) throw new IllegalStateException("Part is not in a landscape, name=" + name);
        return parent.getLandscape();
    }

    /**
     * The view this part belongs to: the nearest view up the tree, else the landscape's current view.
     */
    public LandscapeView getLandscapeView() {
        // The search starts at this part, so a LandscapeView gets itself.
        for (ActorComponent p = this; p != null; p = p.parent) {
            if (p instanceof LandscapeView) return (LandscapeView) p;
        }
        return getLandscape().requireLandscapeView();
    }

    public Actor getContext() {
        return getLandscape().context;
    }

    public Actor context() {
        return getContext();
    }

    public sound.SoundManager getSoundManager() {
        return getContext().getSoundManager();
    }

    public ActorComponent requireParent() {
        if (parent == null) throw new IllegalStateException("Part has no parent, name=" + name);
        return parent;
    }

    public void setDob(DisplayObject value) {
        dob = value;
    }

    /**
     * Gives ob (and its children) the landscape's colours at distance z (meters).
     */
    public void updateColorTransform(DisplayObject ob, float z) {
        applyPartColor(ob, z, "ground");
    }

    public LandscapeStage getStage() {
        return getLandscape().getYoStage();
    }

    public Renderer getRenderer() {
        return getLandscape().getRenderer();
    }

    public DisplayObject getDob() {
        return dob;
    }

    public DisplayObjectContainer getDisplayContainer() {
        // Only valid while the display object is a container. A null display object gives null.
        return (DisplayObjectContainer) dob;
    }

    /**
     * Where children's display objects go: this part's own container, else its parent's.
     */
    public DisplayObjectContainer getContainer() {
        // A part with a non-container display object or none passes its parent's container on. At
        // the root this is the landscape itself.
        if (dob instanceof DisplayObjectContainer) return (DisplayObjectContainer) dob;
        if (parent == null) return getLandscape();
        return parent.getContainer();
    }

    public float getVectorScale() {
        return getLandscapeView().getVectorScale();
    }

    /**
     * Content the part made itself: it is disposed with the part.
     */
    public void setContentDob(DisplayObject value) {
        contentDob = value;
    }

    public DisplayObject getContentDob() {
        return contentDob;
    }

    /**
     * A descendant of this part's display object by name, else a new one of the landscape's symbol.
     */
    public DisplayObject findChild(String name) {
        DisplayObject ob = getContainer().getChildByNameOrNullRecursive(name);
        return ob != null ? ob : getChild(name);
    }

    /**
     * A new display object of the symbol name from the landscape picture up the tree (its sprite
     * tree), or null.
     */
    public DisplayObject getChild(String name) {
        for (ActorComponent p = parent; p != null; p = p.parent) {
            // Only the nearest SeasonPart up the tree is asked. When it has no view the answer is
            // null, without looking further up.
            if (p instanceof season.SeasonPart) return p.hasView() ? p.findDisplayObject(name) : null;
        }
        return null;
    }

    /**
     * Colours of the layer for ob at depth z (pixels), turned into meters by the view's projector.
     */
    public void updateColorTransformAtZ(DisplayObject ob, float z, String layer) {
        LandscapeView view = getLandscapeView();
        // Pixels become meters through the projector, e.g. z = 300 px at 100 px per meter is 3 m.
        // Without a projector, z is used as meters unchanged.
        applyPartColor(ob, view.getHasProjector() ? z / view.getProjector().getPixelsPerMeter() : z, layer);
    }

    /**
     * The model of what the landscape shows (the context's).
     */
    public model.LandscapeModel getActiveModel() {
        return getContext().getModel();
    }

    public float getEigenScale() {
        return eigenScale;
    }

    public void setEigenScale(float value) {
        eigenScale = value;
    }

    /**
     * Iterates a copy because each dispose() removes the child from children.
     */
    public void removeAll() {
        for (ActorComponent c : new ArrayList<>(children)) c.dispose();
    }

    public void setDistance(float value) {
        distance = value;
    }

    /**
     * The distance (meters) the part's colours are computed at.
     */
    public float getDistance() {
        return distance;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isPlay() {
        return play;
    }

    public void setInitialAlpha(float alpha) {
        initialAlpha = alpha;
    }

    public float getLayoutWidth() {
        return getLandscapeView().getWidth();
    }

    public void relayout() {
        onLayout();
        // A copy, because layout hooks may add or remove children. Detached children are skipped,
        // and so is their subtree.
        for (ActorComponent c : new ArrayList<>(children)) {
            if (c.attached) c.relayout();
        }
    }

    public void applyPartColor(DisplayObject ob, float z, String colorName) {
        context.ColorTransformContextKt.applyColorTransform(getContext(), ob.requestColorTransform(), z, colorName);
        ob.applyColorTransform();
    }

    public void add(ActorComponent child) {
        // A part has at most one parent; it must be removed from the old one before it is added
        // again.
        if (child.parent != null) throw new IllegalStateException("Part already has a parent, name=" + child.name);
        children.add(child);
        child.parent = this;
        // The new child is brought up to this part's state in lifecycle order: init, then attach,
        // then play.
        if (initialized) child.init();
        if (attached) child.attach();
        if (play) child.setPlay(true);
    }

    public void remove(ActorComponent child) {
        // A part that is not a child is ignored. A removed child is detached but not disposed, so
        // it can be added elsewhere.
        if (!children.remove(child)) return;
        if (child.attached) child.detach();
        child.parent = null;
    }

    /**
     * Where the display object this part makes goes: its parent's container.
     */
    protected DisplayObjectContainer getContentParent() {
        return parent == null ? getLandscape() : parent.getContainer();
    }

    /**
     * The display object of a child part named name: by default the descendant of this part's
     * container with that name.
     */
    public DisplayObject findDisplayObject(String name) {
        if (name == null) return null;
        return getContainer().getChildByNameOrNullRecursive(name);
    }

    /**
     * Whether children can find their display objects in this part now.
     */
    public boolean hasView() {
        return true;
    }

    public void setLoadTaskEnabled(boolean value) {
        loadTaskEnabled = value;
    }

    public Task getLoadTask() {
        // Made once, and only while enabled. Once made, it is kept even if loading is later
        // disabled.
        if (loadTask == null && loadTaskEnabled) loadTask = createLoadTask();
        return loadTask;
    }

    public Task requireLoadTask() {
        Task t = getLoadTask();
        if (t == null) throw new IllegalStateException("loadTask is null, name=" + name);
        return t;
    }

    /**
     * The preload work of this part and its children, or null when there is none.
     */
    public Task createPreloadTask() {
        CompositeTask result = new CompositeTask();
        result.setName("preload, part=" + name);
        boolean empty = true;
        Task own = doCreatePreloadTask();
        if (own != null) {
            result.add(own);
            empty = false;
        }
        for (ActorComponent c : new ArrayList<>(children)) {
            Task t = c.createPreloadTask();
            if (t != null) {
                result.add(t);
                empty = false;
            }
        }
        // Null rather than an empty composite, so callers can skip parts with nothing to preload.
        return empty ? null : result;
    }

    void init() {
        // Runs at most once, and never for a disposed part. Children added in onCreateChildren are
        // initialised by add(), and the loop then skips them.
        if (initialized || disposed) return;
        initialized = true;
        doInit();
        onInit();
        onCreateChildren();
        for (ActorComponent c : new ArrayList<>(children)) c.init();
    }

    public void attach() {
        if (attached || disposed) return;
        if (!initialized) init();
        // Set before the hooks run, so children added from them are attached at once by add().
        attached = true;
        // A display object given by setDob is kept as is and not owned. Detach clears it, so the
        // next attach makes or finds a new one.
        if (dob == null) {
            DisplayObject content = doCreateContent();
            // Falls back to the parent's display object of the same name only for a named part
            // whose parent has a view.
            if (content == null && name != null && parent != null && parent.hasView()) {
                content = parent.findDisplayObject(name);
            }
            if (content != null) {
                // Content without a parent is added here and removed again on detach. Content
                // found already in a tree stays where it is.
                ownsDob = content.parent == null;
                if (ownsDob) getContentParent().addChild(content);
                // NaN leaves the content's alpha alone.
                if (!Float.isNaN(initialAlpha)) content.setAlpha(initialAlpha);
                dob = content;
            }
        }
        doAttachDob();
        doAttach();
        onAttach();
        doStart();
        doReady();
        // Children attach after this part's hooks, so they can find its display object. onUpdate
        // runs last, once the whole subtree is attached.
        for (ActorComponent c : new ArrayList<>(children)) c.attach();
        onUpdate();
    }

    public void detach() {
        if (!attached) return;
        // Children detach first, last added first, before this part's own hooks.
        for (int i = children.size() - 1; i >= 0; i--) children.get(i).detach();
        doDetach();
        onDetach();
        doDetachDob();
        // Cleared after the hooks, so they still see an attached part with its display object.
        attached = false;
        DisplayObject ob = dob;
        dob = null;
        if (ob != null && ownsDob && ob.parent != null) ob.parent.removeChild(ob);
        ownsDob = false;
    }

    public void dispose() {
        if (disposed) return;
        detach();
        // Detach comes before disposing, so children are detached while their parent is still
        // attached. The copy is needed because each child removes itself from children.
        for (ActorComponent c : new ArrayList<>(children)) c.dispose();
        // Set before the hooks, so init, attach and dispose called from them return at once.
        disposed = true;
        doDispose();
        onDispose();
        doDestroy();
        if (contentDob != null) {
            if (contentDob.parent != null) contentDob.parent.removeChild(contentDob);
            contentDob.dispose();
        }
        contentDob = null;
        // Removed from the parent last, after this part's hooks and content disposal.
        if (parent != null) parent.remove(this);
        if (loadTask != null && loadTask.isRunning()) loadTask.cancel();
    }

    public void setPlay(boolean value) {
        // Setting the current value does nothing and is not passed to children.
        if (play == value) return;
        play = value;
        doPlayChange(value);
        onPlayChange(value);
        doPlay(value);
        doSetActive(value);
        onVisibilityChanged(value);
        for (ActorComponent c : new ArrayList<>(children)) c.setPlay(value);
    }

    void contextChange(LandscapeContextDelta delta) {
        // Only attached parts see context changes, and a detached part's subtree is skipped with
        // it.
        if (!attached) return;
        doApplyDelta(delta);
        onContextChange(delta);
        doContextChange(delta);
        doUpdate(delta);
        onLandscapeContextChanged(delta);
        onContextChanged();
        onContextChanged(delta);
        for (ActorComponent c : new ArrayList<>(children)) c.contextChange(delta);
    }

    void update() {
        if (!attached) return;
        onUpdate();
        for (ActorComponent c : new ArrayList<>(children)) c.update();
    }

    boolean command(String s) {
        // The first part to handle the command stops the search: own hooks first, then children
        // depth first in order.
        if (doCommand(s) || onSpecialEvent(s)) return true;
        for (ActorComponent c : new ArrayList<>(children)) {
            if (c.command(s)) return true;
        }
        return false;
    }

    protected void doInit() {
    }

    protected void onInit() {
    }

    protected void onCreateChildren() {
    }

    protected DisplayObject doCreateContent() {
        return null;
    }

    protected Task createLoadTask() {
        return null;
    }

    protected Task doCreatePreloadTask() {
        return null;
    }

    protected void doAttachDob() {
    }

    protected void doAttach() {
    }

    protected void onAttach() {
    }

    protected void doStart() {
    }

    protected void doReady() {
    }

    protected void doDetach() {
    }

    protected void onDetach() {
    }

    protected void doDetachDob() {
    }

    protected void doDispose() {
    }

    protected void onDispose() {
    }

    protected void doDestroy() {
    }

    protected void doPlayChange(boolean value) {
    }

    protected void onPlayChange(boolean value) {
    }

    protected void doPlay(boolean value) {
    }

    protected void doSetActive(boolean value) {
    }

    protected void doApplyDelta(LandscapeContextDelta delta) {
    }

    protected void onContextChange(LandscapeContextDelta delta) {
    }

    protected void doContextChange(LandscapeContextDelta delta) {
    }

    protected void doUpdate(LandscapeContextDelta delta) {
    }

    protected void onLandscapeContextChanged(LandscapeContextDelta delta) {
    }

    protected void onContextChanged() {
    }

    protected void onContextChanged(LandscapeContextDelta delta) {
    }

    /**
     * The part is shown (the landscape plays) or hidden.
     */
    protected void onVisibilityChanged(boolean visible) {
    }

    protected void onUpdate() {
    }

    protected void onLayout() {
    }

    protected boolean doCommand(String s) {
        return false;
    }

    protected boolean onSpecialEvent(String s) {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", name=" + name;
    }
}

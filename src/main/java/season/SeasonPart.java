package season;

import app.geometry.ActorComponent;
import app.geometry.LandscapeView;
import app.thunder.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * A part that shows one season's view (a picture) in its own container inside the current
 * landscape view's content. It follows the landscape's view changes, and applies changes when the
 * context's season (or everything) changes. Child parts find their display objects in the view,
 * and are attached again whenever a new view is shown.
 */
public abstract class SeasonPart extends ActorComponent {
    protected DisplayObject view;
    protected String loadedSeasonId;
    protected String localPath;
    private boolean listenersAttached;
    private final kotlin.jvm.functions.Function0<kotlin.Unit> viewChangedListener = () -> {
        // When the landscape shows a new view, an attached part moves to the new content parent by
        // detaching and attaching again; an unchanged parent is left as is.
        if (attached && getContentParent() != getDob().parent) {
            detach();
            attach();
        }
        return kotlin.Unit.INSTANCE;
    };

    public SeasonPart(String name) {
        super(name);
    }

    public String getSeasonId() {
        return getContext().getSeasonState().getSeasonId();
    }

    public String getBasePath() {
        // A local path, when set, overrides the landscape's assets path.
        return localPath != null ? localPath : getLandscape().getAssetsPath();
    }

    public DisplayObject getView() {
        return view;
    }

    public void setView(DisplayObject value) {
        view = value;
        // Children are attached again only while this part is attached and the view is in the
        // display tree; a null view just clears it.
        if (!attached || value == null || value.parent == null) return;
        // Iterates over a copy, as detach and attach may change the child list.
        for (ActorComponent c : new java.util.ArrayList<>(getChildren())) {
            c.detach();
            c.attach();
        }
    }

    @Override
    public boolean hasView() {
        return view != null;
    }

    @Override
    protected DisplayObject doCreateContent() {
        DisplayObjectContainer c = new DisplayObjectContainer();
        c.setName(name);
        return c;
    }

    @Override
    protected DisplayObjectContainer getContentParent() {
        // Falls back to the default content parent while the view has no display root.
        DisplayObjectContainer root = getLandscape().requireLandscapeView().getDisplayRoot();
        return root != null ? root : super.getContentParent();
    }

    @Override
    protected void onAttach() {
        // Listeners are added once, though attach runs again after each view change.
        if (listenersAttached) return;
        listenersAttached = true;
        getLandscape().viewChangedSignal.add(viewChangedListener);
        doAttachListeners();
    }

    @Override
    protected void onDispose() {
        // Only the view listener is removed here; listeners added in doAttachListeners are the
        // subclass's to remove.
        getLandscape().viewChangedSignal.remove(viewChangedListener);
    }

    @Override
    protected void doApplyDelta(LandscapeContextDelta delta) {
        // Only season changes, or a full delta, reach doApplyChanges.
        if (delta.all || delta.seasonChanged) doApplyChanges();
    }

    protected void doAttachListeners() {
    }

    protected void doApplyChanges() {
    }
}

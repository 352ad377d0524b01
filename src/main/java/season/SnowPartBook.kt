/*
 * Recolors one landscape part for the current season and, when the part is interactive, runs a
 * color tween on it. Every attach, and every landscape delta with all or partChange set, runs
 * updateSnow. If the part has a named snow layer, updateSnow shows and tints that layer and the
 * body. Otherwise it tints the whole object by colorName. Events from the color tween are
 * re-dispatched through changeEvent.
 */
package season

import app.thunder.LandscapeContextDelta
import context.applyColorTransform
import naming.NameHasher
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import app.geometry.ActorComponent
import ui.ColorTween

open class SnowPartBook : ActorComponent {
    @JvmField
    var interactive = false
    var winterOnly = false
    @JvmField
    var winterSeason = false
    var hitRect: Rectangle? = null
    val changeEvent = EventDispatcher()
    var colorName: String = "ground"
    private val colorTween = ColorTween()
    /**
     * NaN means no override. updateSnow writes this alpha only when a number is set, and only for
     * parts without a snow layer.
     */
    var alphaOverride = Float.NaN

    private val colorListener: ColorTween.Listener = object : ColorTween.Listener {
        override fun onTweenEvent(e: RsEvent) {
            changeEvent.dispatch(e)
        }
    }

    constructor(name: String, alpha: Float) : super(name) {
        super.setInitialAlpha(alpha)
    }

    /**
     * The tween is attached in doAttach only for interactive parts, so only those parts reset it
     * here.
     */
    override fun doDetach() {
        if (interactive) {
            colorTween.reset()
        }
    }

    override fun doApplyDelta(delta: LandscapeContextDelta) {
        if (delta.all || delta.partChange) {
            updateSnow()
        }
    }

    protected open fun updateSnow() {
        val ob = dob ?: return
        var colorName = colorName
        val winterOnly = winterOnly
        // && binds tighter than ||, so winterOnly alone forces "snow", while winterSeason also
        // needs the season to be "winter". The replaced local name is used only by the branch
        // without a snow layer.
        if (winterOnly || winterSeason && context.seasonState.seasonId == "winter") {
            colorName = "snow"
        }
        val container = displayContainer
        // snow layer is named "snow_mc" or "snow", body layer "body_mc" or "body"
        val snowMcHash = NameHasher.hash("snow_mc")
        // Children are matched by name hash, and the "_mc" name wins when both names exist.
        var snowMc = container.children.firstOrNull { it.nameHash == snowMcHash }
        if (snowMc == null) {
            val snowHash = NameHasher.hash("snow")
            snowMc = container.children.firstOrNull { it.nameHash == snowHash }
        }
        if (snowMc != null) {
            val bodyMcHash = NameHasher.hash("body_mc")
            var bodyMc = container.children.firstOrNull { it.nameHash == bodyMcHash }
            if (bodyMc == null) {
                val bodyHash = NameHasher.hash("body")
                bodyMc = container.children.firstOrNull { it.nameHash == bodyHash } as DisplayObject
            }
            val isWinter = context.seasonState.seasonId == "winter"
            // Visibility ignores winterSeason: outside winter the snow layer is hidden unless
            // winterOnly is set.
            val show = winterOnly || isWinter
            snowMc.isVisible = show
            if (winterOnly || isWinter) {
                applyPartColor(snowMc, distance, "snow")
                updateColorTransform(bodyMc, distance)
            } else {
                updateColorTransform(bodyMc, distance)
            }
        } else {
            if (!alphaOverride.isNaN()) {
                ob.alpha = alphaOverride
            }
            context.applyColorTransform(ob.requestColorTransform(), distance, colorName)
            ob.applyColorTransform()
        }
    }

    override fun doAttach() {
        val ob = dob
        if (ob == null) return
        // An object that is not a container gets no interactivity, hit rect or tween, but it is
        // still recolored below.
        if (ob is DisplayObjectContainer) {
            ob.isInteractive = interactive
            if (interactive) {
                val rect = hitRect
                if (rect != null) {
                    ob.hitRect = rect
                }
                colorTween.attach(ob, colorListener)
            }
        }
        updateSnow()
    }
}

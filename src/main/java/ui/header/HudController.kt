/*
 * Lazily builds one HudView and keeps its faded and expanded state in step with the moment model,
 * the swipe controller and the weather forecast. getOrCreateView must run before refresh, because
 * updateViewState reads the lateinit view. createView subscribes the listeners, and dispose
 * removes them, doing nothing if no view was ever created. Taps collapse the UI when the HUD
 * option is hidden, and view actions are passed on to screen.onHudAction.
 */
package ui.header

import hud.HudView
import input.ViewBinder
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ValueEvent
import rs.lib.mp.pixi.RsEvent
import time.DateUtils
import yo.lib.mp.model.options.UiOptions

class HudController(private val screen: StageContainer) {
    lateinit var view: HudView
        private set
    private var viewBinder: ViewBinder? = null

    private val momentListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateViewState()
        }
    }

    private val viewUpdateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateViewState()
        }
    }

    private val viewEventListener = object : EventListener<ValueEvent> {
        override fun onEvent(value: ValueEvent) {
            screen.onHudAction()
        }
    }

    private val hudListener = object : ViewBinder.Listener {
        override fun onTap(event: RsEvent) {
            updateHudVisibility()
        }
    }

    /**
     * Collapses only when the HUD option reports not visible; otherwise a tap does nothing.
     */
    private fun updateHudVisibility() {
        if (!UiOptions.hud.isVisible()) {
            screen.getUi().collapse()
        }
    }

    fun refresh() {
        updateViewState()
    }

    private fun updateViewState() {
        val momentModel = screen.getEngine().getModel().getMomentModel()
        val swipeController = screen.getUi().getSwipeController()
        val weatherPlace = screen.getEngine().getModel().getLocationManager().weather
        val nextForecast = weatherPlace.forecast.getFirstInterval()
        // True once the current moment is at or after the first forecast interval's start in the
        // moment's time zone, and false when there is no interval.
        val shouldFadeHud =
            nextForecast?.let {
                val updateTime = DateUtils.toLocal(it.start, momentModel.moment.timeZone)
                DateUtils.compare(momentModel.moment.time, updateTime, true) >= 0
            } ?: false
        val iconState = view.getState()
        // && binds tighter than ||, so the view fades in view mode 2, or for a non-live moment
        // while the swipe state is 1, or when shouldFadeHud holds.
        iconState.setFaded(
            screen.getViewMode() == 2 ||
                    !momentModel.moment.isLive() && swipeController.getState() == 1 ||
                    shouldFadeHud
        )
        iconState.setExpanded(screen.getViewMode() == 0)
    }

    fun getOrCreateView(): HudView {
        // Creates the view once; later calls return the same instance.
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }

    private fun createView(): HudView {
        val bridge = screen.getEngine().getModel()
        view = HudView(bridge.getMomentModel().moment)
        view.setHost(screen.getHudHost())
        view.isInteractive = true
        val binder = ViewBinder()
        binder.bind(view, hudListener)
        viewBinder = binder
        screen.getEngine().getModel().getMomentModel().onChange.add(momentListener)
        view.onAction.add(viewEventListener)
        screen.getUi().getSwipeController().onChange.add(viewUpdateListener)
        return view
    }

    fun dispose() {
        // A controller whose view was never created has no subscriptions, so it returns early.
        if (!::view.isInitialized) return
        viewBinder?.dispose()
        viewBinder = null
        screen.getEngine().getModel().getMomentModel().onChange.remove(momentListener)
        view.onAction.remove(viewEventListener)
        screen.getUi().getSwipeController().onChange.remove(viewUpdateListener)
    }
}

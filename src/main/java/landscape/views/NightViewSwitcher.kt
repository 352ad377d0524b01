/*
 * Switches a landscape between its default view and a night view, crossfading between them.
 * preloadViews builds the default view and the night view, and gathers their preload tasks into
 * one group. When that group succeeds, refreshNightView picks the target view and calls
 * setTargetVisibility. That call attaches both views, wraps the night view in a
 * ScreenTextureObject overlay and hooks onFrame to the renderer ticker. onFrame moves alpha toward
 * the target, swaps the final view in and calls clearFadeDisplay. clearFadeDisplay removes the
 * overlay and the ticker listener.
 */
package landscape.views

import app.thunder.LandscapeContextDelta
import empty.EmptyView
import rs.lib.mp.pixi.Point
import report.ErrorReporter
import math.MathUtil
import rs.core.event.EventListener
import rs.core.p
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TaskGroup
import rs.lib.mp.pixi.ScreenTextureObject
import app.geometry.ActorComponent
import app.geometry.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo

class NightViewSwitcher: ActorComponent() {
	private var defaultView: LandscapeView? = null
	private var nightView: ViewItem? = null
	/**
	 * Non-null while a night-view preload is pending, so refreshNightView never starts a second
	 * one; onPreloadFinish and onDispose clear it.
	 */
	private var nightViewLoadTask: Task? = null
	/**
	 * Alpha change per unit of ticker timeDelta, recomputed from screen density on every
	 * refreshNightView.
	 */
	private var fadeSpeed = 0f
	/**
	 * Non-null only while a fade runs; set in setTargetVisibility and cleared by clearFadeDisplay.
	 */
	private var fadingView: LandscapeView? = null
	private var fadeDisplay: ScreenTextureObject? = null
	private var targetVisible = false
	/**
	 * Kept between fades and clamped to 0..1, so a fade that reverses midway continues from the
	 * current value.
	 */
	private var alpha = 0f
	/**
	 * Ticker time still to wait before alpha starts moving; onFrame counts it down.
	 */
	private var fadeDelay: Long = 0

	@Suppress("PrivatePropertyName")
	private val nightViewPreloadListener = EventListener<TaskEvent> { value ->
		onPreloadFinish(value)
	}

	@Suppress("PrivatePropertyName")
	private val fadeFrameListener = EventListener<Long> { value -> this.onFrame(value) }

	private fun onPreloadFinish(e: TaskEvent) {
		val task = e.task
		// Cleared before the checks, so a failed or cancelled load does not block a later
		// refreshNightView from starting a new preload.
		nightViewLoadTask = null
		p("onNightViewPreloadFinish(), isCancelled=" + task.isCancelled + ", error=" + task.error)
		if (!task.isSuccess) return
		if (!this.isAttached) return
		refreshNightView()
	}

	fun getDefaultView(): LandscapeView? {
		return defaultView
	}

	/**
	 * Preloads the default view and, at low screen density, the night view as one task group
	 * that is added to [landscapePreloadTask].
	 */
	fun preloadViews(landscapePreloadTask: TaskGroup) {
		val taskGroup: TaskGroup = TaskGroup()
		taskGroup.name = "viewsPreloadTask"
		// When the whole group succeeds, the listener runs refreshNightView to choose the visible
		// view.
		taskGroup.onFinishSignal.add(PreloadFinishListener(taskGroup, this))

		val info = checkNotNull(landscape.info)
		check(info.hasManifest)


		val defaultViewInfo = info.defaultView
		// Records the view count for the error report before failing.
		if (!defaultViewInfo.hasManifest) {
			ErrorReporter.setInt("viewCount", info.views.size)
			throw IllegalStateException("Manifest missing")
		}
		val defaultView = ViewItem(landscape, defaultViewInfo)
		defaultView.name = "view.default"
		defaultView.setPreloadAsync(this.stage.mode == 4)
		defaultView.build()

		val defaultTask = defaultView.createPreloadTask()
		if (defaultTask != null) taskGroup.add(defaultTask)
		this.defaultView = defaultView
		val nightViewInfo = this.findNightViewInfo()
		// The night view becomes the landscape view at once, before its preload has finished.
		if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
			val nightView = ViewItem(this.landscape, nightViewInfo)
			this.nightView = nightView
			nightView.name = "view." + nightViewInfo.id
			nightView.build()
			val task = nightView.createPreloadTask()
			if (task != null) {
				taskGroup.add(task)
			}
			this.showView(nightView)
		} else {
			this.showView(defaultView)
		}

		// Nesting the group makes the landscape preload wait for both views.
		landscapePreloadTask.add(taskGroup)
	}

	private fun removeNightView() {
		val landscape = this.landscape
		clearFadeDisplay()
		val nightView = nightView ?: throw NullPointerException("nightView is null")
		landscape.viewsPart.remove(nightView)
	}

	private fun findNightViewInfo(): LandscapeViewInfo? {
		// Only densities below 1.5 get a night view; otherwise null is returned and the default
		// view is used.
		if (stage.model.screen.metrics.density < 1.5) {
			return checkNotNull(landscape.info).findViewById(LandscapeViewInfo.ID_NIGHT)
		}
		return null
	}

	/**
	 * Works even when no fade is running: the overlay is detached only if present and not
	 * disposed, but the fields and the ticker listener are always reset.
	 */
	private fun clearFadeDisplay() {
		val fadeDisplay = this.fadeDisplay
		if (fadeDisplay != null) {
			val parent = fadeDisplay.parent
			if (!fadeDisplay.isDisposed) {
				fadeDisplay.removeContent()
				if (parent != null) {
					parent.removeChild(fadeDisplay)
				}

				if (parent != null) {
					parent.removeChild(fadeDisplay.sprite)
				}
			}

		}

		this.fadeDisplay = null
		this.fadingView = null
		this.stage.renderer.ticker.signal.remove(fadeFrameListener)
	}

	private fun setTargetVisibility(view: LandscapeView, delay: Long, isTargetVisible: Boolean) {
		// Same target already fading: nothing to do. Opposite target: fall through and just flip
		// targetVisible.
		if (fadingView != null && targetVisible == isTargetVisible) {
			return
		}

		// Judged by the night view's parent, not by view: with no fade running and night-view
		// attachment already matching the target, nothing changes.
		if (fadingView == null && (nightView?.parent != null) == isTargetVisible) {
			return
		}

		if (view.parent == null && view.isAttached) {
			ErrorReporter.setBoolean("fadingView.isDisposed", view.isDisposed)
			ErrorReporter.logException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
		}

		val landscape = landscape

		val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
		if (defaultView == view) {
			throw IllegalStateException("Default view fade is not supported")
		}

		val stage = landscape.requireStage()
		val renderer = stage.renderer

		// if the renderer is busy we don't use fade transition and show view immediately
		val isRenderingInProgress = renderer.isBusy
		// With a busy renderer the switch happens at once and the renderer is flushed, with no
		// overlay and no ticker hook.
		if (isRenderingInProgress) {
			if (isTargetVisible) {
				showView(view)
			} else {
				showView(defaultView)
			}
			// A running fade ends at the view shown now.
			this.targetVisible = isTargetVisible
			renderer.flush()
			return
		}


		this.fadeDelay = delay
		this.targetVisible = isTargetVisible


		if (fadingView == null) {
			fadingView = view
			val viewsPart = landscape.viewsPart
			// When the default view is detached, an attached view is removed first so that it is
			// re-added after the default view.
			if (defaultView.parent == null) {
				if (view.parent != null) {
					p("before removing fadingView")
					viewsPart.remove(view)
				}
				viewsPart.add(defaultView)
			}

			if (view.parent == null) {
				if (view.isAttached) {
					ErrorReporter.setBoolean("fadingView.isDisposed", view.isDisposed)
					ErrorReporter.logException(IllegalStateException("fadingView.isAttached, while its parent is null"))
					return
				} else {
					viewsPart.add(view)
				}
			}

			if (!view.isAttached) {
				ErrorReporter.setBoolean("fadingView.hasParent", view.parent != null)
				ErrorReporter.setString("fadingView.name", view.name)
				ErrorReporter.setBoolean("fadingView.isPreloaded", view.isPreloaded)
				throw IllegalStateException("fadingView is detached")
			}


			// The overlay disposes itself when removed, so clearFadeDisplay only has to detach it.
			fadeDisplay = ScreenTextureObject().apply {
				name = "fadeDisplay, fadingView.name=" + view.name
				setDisposeWhenRemoved(true)
				viewsPart.container.addChild(this)

				if (!view.isAttached) {
					throw IllegalStateException("fadingView is detached")
				}

				val content = view.dob ?: throw IllegalStateException("fadingView.getDob() is null")
				this.setContent(content)
				// screenTextureObject doesn't capture object local to global transform matrix
				val local = Point()
				content.localToGlobal(local, local)

				val dob = sprite
				// Offsets the sprite by the content's global y; for example, content whose origin
				// is at global y 120 gives sprite.y = -120.
				dob.y = -local.toArray()[1]
				viewsPart.container.addChild(sprite)
				// Starting at the current alpha keeps an interrupted fade from jumping.
				dob.alpha = this@NightViewSwitcher.alpha
			}

			this.stage.renderer.ticker.signal.add(fadeFrameListener)
		} else if (fadingView != view) {
			throw IllegalStateException("fadingView is not null")
		}
	}

	private fun showView(view: LandscapeView) {
		landscape.setLandscapeView(view)
	}

	private fun refreshNightView() {
		if (!isAttached) return
		val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
		val landscape = landscape

		val density = stage.model.screen.metrics.density

		// Maps density 1.5..10 onto speeds 0.001..0.01; densities above 10 get 0.1.
		this.fadeSpeed = MathUtil.map(density.toFloat(), 1.5f, 10f, .001f, .01f)
		if (density > 10) {
			this.fadeSpeed = .1f
		}


		val nightViewInfo = this.findNightViewInfo()
		if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
			var nightView = nightView
			if (nightView == null) {
				nightView = ViewItem(landscape, nightViewInfo)
				nightView.build()
				nightView.name = "view.night"
				this.nightView = nightView
			}

			// A preload is already running; its finish listener will call this method again.
			if (nightViewLoadTask != null) {
				return
			}
			nightViewLoadTask = nightView.createPreloadTask()
			p("nightViewLoadTask=" + nightViewLoadTask)
			val loadTask = nightViewLoadTask
			// While the night view loads, the default view is shown, and onPreloadFinish retries
			// once loading completes.
			if (loadTask != null) {
				loadTask.onFinishSignal.add(nightViewPreloadListener)
				if (!loadTask.isStarted) {
					loadTask.start()
				}

				// delay switching to night view until night view is ready (prepared)
				showView(defaultView)

				// if night view is not yet preloaded, we delay switching to view
				return
			}

			// No load task but not preloaded: leave the current view unchanged.
			if (!nightView.isPreloaded) {
				return
			}

			var delay: Long = 0

			// Entrance mode 0 waits 1000 ticker time units before fading in.
			if (nightViewInfo.manifest.entranceMode == 0) {
				delay = 1000
			}

			this.setTargetVisibility(nightView, delay, true)

			return
		}


		// show default view
		val nightView = nightView
		// Without night-view info, an existing night view is faded out; otherwise the default view
		// is shown directly.
		if (nightView != null) {
			this.setTargetVisibility(nightView, 0, false)
		} else {
			showView(defaultView)
		}
	}

	private fun onFrame(frameDelta: Long) {
		val viewsPart = this.landscape.viewsPart
		// Runs only while a fade is active; missing overlay or views throw.
		val sprite = fadeDisplay?.sprite ?: throw IllegalStateException("Required value was null.")
		val defaultView = defaultView ?: throw IllegalStateException("Required value was null.")
		val fadingView = this.fadingView ?: error("Required value was null.")

		val dt = stage.renderer.ticker.timeDelta
		// The frame that uses up the delay also returns, so alpha starts changing on the next
		// frame.
		if (this.fadeDelay != 0L) {
			fadeDelay -= dt
			if (fadeDelay < 0) fadeDelay = 0
			return
		}
		var isComplete = true
		if (targetVisible) {
			// At fadeSpeed 0.001 and dt 16, alpha rises by 0.016 per frame, reaching 1 after about
			// 63 frames.
			alpha += dt * fadeSpeed
			if (alpha > 1) {
				alpha = 1f
				val content = fadingView.dob ?: throw IllegalStateException("Required value was null.")
				// On full fade-in, the view's display object is re-added to the container and the
				// default view is removed before the night view becomes the landscape view.
				viewsPart.container.addChild(content)
				viewsPart.remove(defaultView)
				showView(fadingView)
			} else {
				isComplete = false
			}
		} else {
			alpha -= dt * fadeSpeed
			if (alpha < 0) {
				alpha = 0f
				// On full fade-out, the night view is detached and the default view becomes the
				// landscape view.
				viewsPart.remove(fadingView)
				showView(defaultView)
			} else {
				isComplete = false
			}
		}

		sprite.alpha = alpha
		if (isComplete) {
			clearFadeDisplay()
		}
	}

	override fun onDispose() {
		// A running fade means the overlay and the night view are attached, so both are removed
		// before disposal.
		if (fadingView != null) {
			removeNightView()
		}

		nightView?.let {
			if (!it.isDisposed) {
				it.dispose()
			}
			nightView = null
		}

		nightViewLoadTask?.let {
			// Cancels a pending night preload so its finish does not refresh a disposed switcher.
			it.cancel()
			nightViewLoadTask = null
		}

		defaultView?.let {
			if (!it.isDisposed) {
				it.dispose()
			}
			defaultView = null
		}
	}

	override fun onInit() {
		// Shows an empty placeholder until preloadViews sets up the real views.
		showView(EmptyView(landscape))
	}

	override fun onLandscapeContextChanged(delta: LandscapeContextDelta) {
		// defaultView is null until preloadViews runs, so context changes before that are ignored.
		if (defaultView == null) return
		if (delta.viewsChanged || delta.infoChanged) {
			refreshNightView()
		}
	}

	override fun onContextChanged() {
		super.onContextChanged()
		if (defaultView == null) {
			return
		}
		this.refreshNightView()
	}

	/**
	 * Keeps the group so it can check success; finishes that arrive after the switcher is disposed
	 * are ignored.
	 */
	class PreloadFinishListener(private val task: TaskGroup, private val switcher: NightViewSwitcher): EventListener<TaskEvent> {
		private fun onFinish(e: TaskEvent) {
			if (!task.isSuccess) return
			if (switcher.isDisposed) return
			switcher.refreshNightView()
		}

		override fun onEvent(value: TaskEvent) {
			onFinish(value)
		}
	}

	companion object {
	}
}

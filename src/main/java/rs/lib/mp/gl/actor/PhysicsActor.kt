/*
 * A display container that wraps one content object and treats worldX, worldY and worldZ as its
 * real position, deriving the inherited screen x and y from them through an optional Projector,
 * along with a depth-based scale and a horizontal flip. Screen setters unproject back into world
 * values, so world coordinates stay the source of truth. Motion events drive press and drag state
 * and an optional drag script, while one running Script plus one queued script are ticked by a
 * Ticker only while isPlay is true. Optional z-ordering reorders the actor among its siblings by
 * depth, and a physics body created by addBoxShape writes position and rotation back every frame.
 */
package rs.lib.mp.gl.actor

import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RectFrame
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import ba.Projector
import device.DeviceInfo
import i9.PhysicsManager
import j8.Ticker
import ka.Vector3
import rs.lib.mp.pixi.Point
import ma.Script

open class PhysicsActor(content: DisplayObject?) : DisplayObjectContainer() {

	@JvmField
	var content: DisplayObject

	init {
		// Null content is rejected here so that the non-null content field always holds a value.
		if (content == null) throw RuntimeException("dob is null")
		this.content = content
	}

	var projector: Projector? = null

	private var _scaleX = 1f
	private var _scaleY = 1f

	/**
	 * Setting scale resets both axis bases; reading it returns only the stored X base, not the
	 * effective scale.
	 */
	override var scale: Float
		get() = _scaleX
		set(value) {
			_scaleX = value
			_scaleY = value
			updateScale()
		}

	/**
	 * Reading returns the inherited effective value, which includes depth scale and flip sign, so
	 * it can differ from what was set: base 1, zScale 0.5 and flipped gives -0.5.
	 */
	override var scaleX: Float
		get() {
			return super.scaleX
		}
		set(value) {
			_scaleX = value
			updateScale()
		}

	override var scaleY: Float
		get() {
			return super.scaleY
		}
		set(value) {
			_scaleY = value
			updateScale()
		}

	/**
	 * Both projected screen coordinates depend on depth, so a depth change re-projects x and y
	 * before updating z-order and scale; without a projector, depth leaves x and y alone.
	 */
	var worldZ = 0f
		set(value) {
			if (field == value) return

			field = value

			projector?.let {
				super.x = it.projectX(worldX, field)
				super.y = it.projectY(worldY, field)
			}

			if (isZOrderUpdateEnabled) {
				updateZOrder()
			}

			updateScale()
		}

	/**
	 * Without a projector, world X maps one to one onto screen x.
	 */
	var worldX = 0f
		set(value) {
			if (field == value) return

			field = value

			projector?.let {
				super.x = it.projectX(field, worldZ)
			} ?: let {
				super.x = field
			}

		}

	var worldY = 0f
		set(v) {
			if (field == v) return

			field = v

			projector?.let {
				super.y = it.projectY(field, worldZ)
			} ?: let {
				super.y = field
			}
		}

	fun setDobX(value: Float) {
		super.x = value
	}

	fun setDobY(value: Float) {
		super.y = value
	}

	/**
	 * Writes go through worldX so that the world value stays the stored state and the screen value
	 * is derived from it again.
	 */
	var screenX: Float
		get() = super.x
		set(value) {
			projector?.let {
				worldX = it.unprojectX(value, worldZ)
			} ?: let {
				worldX = value
			}
		}

	var screenY: Float
		get() = super.y
		set(value) {
			projector?.let {
				worldY = it.unprojectY(value, worldZ)
			} ?: let {
				worldY = value
			}
		}

	/**
	 * When not NaN, pseudoZ replaces worldZ as the sort depth in updateZOrder.
	 */
	override var pseudoZ: Float = Float.NaN
		set(value) {
			if (field == value) return
			field = value

			if (isZOrderUpdateEnabled) {
				updateZOrder()
			}
		}

	var screenPosition: Point
		get() = Point(screenX, screenY)
		set(v) {
			screenX = v.values[0]
			screenY = v.values[1]
		}

	var worldPosition: Vector3
		get() = Vector3(worldX, worldY, worldZ)
		set(v) {
			worldX = v.values[0]
			worldY = v.values[1]
			worldZ = v.values[2]
		}

	var worldPositionXY: Point
		get() = Point(worldX, worldY)
		set(v) {
			worldX = v.values[0]
			worldY = v.values[1]
		}

	var worldPositionXZ: Point
		get() = Point(worldX, worldZ)
		set(v) {
			worldX = v.values[0]
			worldZ = v.values[1]
		}

	/**
	 * Maps the global x of the actor's origin onto the range -1 to 1 across the stage width, for
	 * example x 200 on a width of 800 gives 200/800*2-1 = -0.5; this needs a stage.
	 */
	val soundPan: Float
		get() {
			val p = Point()
			localToGlobal(p, p)
			return p.values[0] / requireStage().viewWidth * 2 - 1
		}

	val zScale: Float
		get() = projector?.scale(worldZ) ?: 1f

	val screenWidth: Float
		get() = width * zScale

	val screenHeight: Float
		get() = height * zScale

	val screenScale: Float
		get() = scale * zScale

	var width = 0f
	var height = 0f
	open var direction: Int = 2
		set(value) {
			if (field == value) return

			field = value
			updateScale()
		}

	/**
	 * Directions 2 and 3 give +1, every other value gives -1.
	 */
	val directionSign: Int
		get() = if (direction == 2 || direction == 3) 1 else -1


	var mcDirection: Int = 2
		set(value) {
			if (field == value) return

			field = value
			updateScale()
		}


	private var dragScript: DragScript? = null

	var dragStartPoint: Point? = null
		/**
		 * The setter is private and only fires on a real change, so onPressChange dispatches once
		 * on press and once on release.
		 */
		private set(v) {
			if (field == v) return
			field = v
			onPressChange.dispatch()
		}

	var isVerticalDragged = false
	var isHorizontalDragged = false

	var isZOrderUpdateEnabled = false

	/**
	 * Body ids from the physics world; frameUpdate reads only the first one.
	 */
	var physicsBody: MutableList<Long> = ArrayList()
		private set

	private var locationTransform: LocationTransform? = null

	@JvmField
	var toHoldOnPress = false
	private var nextScript: Script? = null

	@JvmField
	var vx = 0f
	@JvmField
	var vy = 0f
	@JvmField
	var vz = 0f

	var ax = 0f
	var targetVx = 0f

	/**
	 * Mirroring comes from direction being 1 or 2 while differing from mcDirection, and isFlipX
	 * toggles it: direction 1, mcDirection 2, isFlipX false gives a negative scaleX, and setting
	 * isFlipX cancels that.
	 */
	private fun updateScale() {

		val xDirection = direction == 1 || direction == 2
		val xDirectionX = direction != mcDirection && xDirection
		val flipX = isFlipX xor xDirectionX

		val scaleW = projector?.let { it.scale(worldZ) } ?: 1f
		super.scaleX = _scaleX * scaleW * (if (flipX) -1 else 1)
		super.scaleY = _scaleY * scaleW


	}

	var isFlipX = false
		set(value) {
			if (field == value) return
			field = value
			updateScale()

			onFlipX.dispatch()
		}

	var hitRectView: RectFrame? = null

	/**
	 * Lazily creates the frame while the hit rect is visible and present, and drops it otherwise;
	 * it is attached only while content has a parent (between doAdded and doRemoved) and is
	 * resized to the hit rect.
	 */
	private fun updateHitRectView() {
		val hitRect = this.hitRect
		val vis = isHitRectVisible && hitRect != null
		var view = hitRectView
		if (vis != (view != null)) {
			if (vis) {
				if (view == null) {
					view = RectFrame()
					view.color = 0xff9900
					view.alpha = 0.5f
					hitRectView = view
				}
			} else {
				view?.let {
					if (it.parent != null) this.removeChild(it)
				}
				view = null
				hitRectView = null
			}
		}
		view?.let {
			val attach = vis && content.parent != null
			if ((it.parent != null) != attach) {
				if (attach) this.addChild(it) else this.removeChild(it)
			}

			if (it.parent != null && hitRect != null) {
				it.x = hitRect.x
				it.y = hitRect.y
				it.width = hitRect.width
				it.height = hitRect.height
			}
		}
	}

	var isHitRectVisible = false
		set(v) {
			if (field == v) return
			field = v
			updateHitRectView()
		}

	val container: DisplayObjectContainer
		get() = content as DisplayObjectContainer


	/**
	 * The field is cleared before cancelling, so the setter first detaches onScriptFinish and the
	 * cancelled script cannot pull in the queued one.
	 */
	private fun switchScript(s: Script) {
		if (script != null) {
			val old = script
			script = null
			old!!.cancel()
		}

		script = s
		s.start()
	}

	var script: Script? = null
		set(value) {
			// Moves the finish listener from the old script to the new one and copies the play
			// state over.
			if (field == value) return

			val old = field
			old?.onFinishSignal?.remove(onScriptFinish)

			field = value
			field?.onFinishSignal?.add(onScriptFinish)
			syncScriptPlay()
		}

	/**
	 * Scripts already running or queued are ignored, and a previously queued script is cancelled,
	 * so at most one script waits. It starts at once unless next is set and a running, non-idle
	 * script exists.
	 */
	private fun queueScript(s: Script, next: Boolean) {
		if (script == s) return
		if (nextScript == s) return


		if (nextScript != null) {
			nextScript!!.cancel()
			nextScript = null
		}

		// A queued script waits until the running one reaches a control point.
		if (!next || script == null || !script!!.isRunning || isIdle) {
			switchScript(s)
		} else {
			nextScript = s
		}
	}

	fun runNextScript(s: Script) {
		queueScript(s, true)
	}

	fun runScript(s: Script) {
		// Only runScript copies the simulation flag; runNextScript does not.
		s.isPlaySimulation = isPlaySimulation
		queueScript(s, false)
	}

	@JvmField
	var autodispose = false

	@JvmField
	var onFlipX = SimpleSignal()

	/**
	 * A projector change recomputes only the screen y.
	 */
	private val onYProjectionChange = object : EventListener<Any?> {
		override fun onEvent(value: Any?) {
			val projector = checkNotNull(projector)
			super@PhysicsActor.y = projector.projectY(worldY, worldZ)
		}
	}
	private val onTickerTick = object : EventListener<Long> {
		override fun onEvent(value: Long) {
			if (isDisposed) return
			val ticker = checkNotNull(this@PhysicsActor.ticker)
			this@PhysicsActor.tick(ticker.delta)
		}
	}
	/**
	 * A script that ends by cancellation leaves the queue alone; only a normal finish of the
	 * current script starts the queued one.
	 */
	private val onScriptFinish = object : EventListener<Script.FinishEvent> {

		override fun onEvent(value: Script.FinishEvent) {
			val s = value.script
			s.onFinishSignal.remove(this)
			if (this@PhysicsActor.script != s) return
			this@PhysicsActor.script = null
			if (s.isCancelled) return
			val next = this@PhysicsActor.nextScript ?: return
			this@PhysicsActor.nextScript = null
			this@PhysicsActor.switchScript(next)
		}
	}

	@JvmField
	var onPressChange = SimpleSignal()

	fun setLocationTransform(t: LocationTransform) {
		// The transform is not applied.
	}


	/**
	 * Creates the drag script that is started on press.
	 */
	var createDragScript: ((PhysicsActor) -> DragScript)? = null

	val isDragged: Boolean
		get() = isHorizontalDragged || isVerticalDragged

	val isPressed: Boolean
		get() = dragStartPoint != null

	open var isPlaySimulation = false
	open var isPlay: Boolean = true
		set(value) {
			if (field == value) return

			field = value

			if (value) {
				ticker?.onTick?.add(onTickerTick)
			} else {
				ticker?.onTick?.remove(onTickerTick)
			}

			syncScriptPlay()

			if (!isAddingToStage) {
				doPlayChange(value)
			}

		}

	var isIdle = false

	@JvmField
	var toDisposeOnExit = true
	var ticker: Ticker? = null
		set(value) {
			if (field == value) return
			field?.let {
				it.onTick?.remove(onTickerTick)
			}

			field = value
			field?.let {
				if (!isPlay) return
				it.onTick.add(onTickerTick)
			}
		}

	@JvmField
	var onDisposed = Signal<ActorEvent>()

	@JvmField
	var onControlPoint = Signal<Any?>()

	fun controlPoint() {
		startNextScript()
	}

	/**
	 * onControlPoint fires on every call. A queued script replaces the current one only if the
	 * current one is running, and stays queued if cancelling it left some other script in place.
	 */
	private fun startNextScript() {
		onControlPoint.dispatch(null)
		val next = nextScript ?: return
		val current = script
		if (current != null) {
			if (!current.isRunning) return
			current.cancel()
			if (script != null) return
		}
		nextScript = null
		switchScript(next)
	}

	@JvmField
	var onTap = Signal<RsEvent>()

	@JvmField
	val onExit = Signal<ActorEvent>()

	/**
	 * The hook runs before onExit listeners, and disposal comes last, only if toDisposeOnExit is
	 * set.
	 */
	fun exited() {
		doExited()
		onExit.dispatch(ActorEvent(EVENT_EXIT, this))
		if (toDisposeOnExit && !isDisposed) {
			dispose()
		}
	}


	/**
	 * Content is parented only while the actor is added, which the hit-rect view relies on, and
	 * the projector listener keeps y in step until doRemoved.
	 */
	override fun doAdded() {
		this.addChild(content)

		updateHitRectView()

		if (isZOrderUpdateEnabled) {
			updateZOrder()
		}

		super.doAdded()

		projector?.let {
			it.onChange?.add(onYProjectionChange)
		}
	}

	override fun doAfterHitRectChange() {
		super.doAfterHitRectChange()

		updateHitRectView()

	}

	/**
	 * Setting ticker to null goes through its setter, which removes the tick listener. Content is
	 * disposed only when it no longer has a parent.
	 */
	override fun doDispose() {

		ticker?.let {
			this.ticker = null
		}


		nextScript?.let {
			nextScript = null
		}

		script?.let {
			if (it.isRunning) it.cancel()
			script = null
		}

		if (content.parent == null && !content.isDisposed) {
			content.dispose()
		}


		onDisposed.dispatch(ActorEvent("disposed", this))

	}

	/**
	 * Every event is marked consumed. A press records the start point, resets drag flags and
	 * creates the drag script if none is alive; its finish callback clears it so the next press
	 * can make another. That script runs apart from script, which receives motion only when it is
	 * itself a DragScript.
	 */
	override fun doMotion(e: RsEvent) {
		e.consumed = true
		if (e.isPress) {
			dragStartPoint = Point(e.x, e.y)
			isHorizontalDragged = false
			isVerticalDragged = false

			if (this.dragScript == null) {
				createDragScript?.let {
					val s = it(this)
					s.onFinishCallback = {
						dragScript = null
					}
					dragScript = s
					s.start()
				}
			}

		} else if (e.isDoubleClick) {
			isHorizontalDragged = e.isHorizontalDrag
			isVerticalDragged = e.isVerticalDrag
		} else if (e.isRelease) {
			dragStartPoint = null
		}

		syncScriptPlay()

		(script as? DragScript)?.let {
			it.onMotion(e)
		}

		// A release counts as a tap only when no drag flag was set.
		if (e.isRelease) {
			if (!isDragged) {
				tap(e)
			}
		}

	}

	fun tap(e: RsEvent) {
		e.consumed = false
		doTap(e)

		(script as? DragScript)?.let {
			it.onTap(e)
		}

		onTap.dispatch(e)
	}

	/**
	 * Only the current script is advanced; without one, the tick does nothing.
	 */
	open fun tick(elapsed: Long) {
		script?.let {
			it.tick(elapsed)
		} ?: let {
			return
		}
	}

	override fun doRemoved() {
		if (content.parent != null) {
			this.removeChild(content)
		}

		projector?.let {
			it.onChange?.remove(onYProjectionChange)
		}

		super.doRemoved()
	}

	override fun doStageRemoved() {
		super.doStageRemoved()
		if (autodispose && !isDisposed) {
			dispose()
		}
	}

	fun reflectZ() {
		updateZOrder()
		updateScale()
	}

	/**
	 * Siblings end up ordered from highest to lowest depth, skipping invisible ones and those that
	 * have neither a pseudoZ nor a worldZ. Example: depths [5, 3, this 4] move this to index 1,
	 * giving [5, 4, 3].
	 */
	fun updateZOrder() {
		val tz = if (pseudoZ.isNaN()) worldZ else pseudoZ
		val layer = parent ?: return
		val oldIndex = layer.children.indexOf(this)
		if (oldIndex == -1) severe("child is not inside parent")

		var index = oldIndex

		// Move down past visible children that are further away.
		var i = oldIndex
		while (i != 0) {
			i--
			val other = layer.getChildAt(i)
			if (!other.isVisible) continue
			val otherZ = if (!other.pseudoZ.isNaN()) other.pseudoZ else (other as? PhysicsActor)?.worldZ ?: continue
			if (tz > otherZ) {
				index = i
			} else {
				break
			}
		}

		// Move up past visible children that are closer.
		val length = layer.children.size - 1
		var j = oldIndex
		while (j != length) {
			j++
			val other = layer.getChildAt(j)
			if (!other.isVisible) continue
			val otherZ = if (!other.pseudoZ.isNaN()) other.pseudoZ else (other as? PhysicsActor)?.worldZ ?: continue
			if (!(tz < otherZ)) break
			index = j
		}

		if (oldIndex == index) return

		layer.addChildAt(this, index)
	}

	/**
	 * Needs DisplayTile content and a stage. Earlier ids are cleared from the list, and a single
	 * body sized to the tile is created at the current world position and rotation.
	 */
	fun addBoxShape(width: Float, friction: Float = 0.4f, restitution: Float = 1f, density: Float = 0f, x: Float = 0f, y: Float = 0f) {
		val tile = content as? DisplayTile ?: throw IllegalStateException("Required value was null.")

		physicsBody.clear()

		val stage = stage
		if (stage == null) {
			throw IllegalStateException("Required value was null.")
		}

		val physicsWorld = PhysicsManager.instance.world
		val id = physicsWorld.createBody(stage.frameTime, worldX, worldY, rotation, friction, restitution,
				density, x, y)
		physicsWorld.addBoxShape(id, tile.width, tile.height, width)
		physicsBody.add(id)
	}

	fun addRopeShape(width: Float, friction: Float, oneSide: Boolean = false) {
		throw IllegalStateException("Required value was null.")
	}

	fun addRopeShape(alpha: Float, length: Float, anchor: Point, gravity: Float, even: Boolean = false, canCollide: Boolean = false): ArrayList<Long> {
		throw IllegalStateException("Required value was null.")
	}

	fun addConvexShape(width: Float, friction: Float = 0.4f, restitution: Float = 1f, density: Float = 0f, x: Float = 0f, y: Float = 0f) {
		throw IllegalStateException("Required value was null.")
	}

	/**
	 * indexA and indexB index into each actor's own physicsBody list.
	 */
	fun addJointBall(actorB: PhysicsActor, indexA: Int, indexB: Int, anchorA: Point, anchorB: Point): Long {
		return PhysicsManager.instance.world
				.createJointBall(physicsBody[indexA], actorB.physicsBody[indexB], anchorA.values[0], anchorA.values[1], anchorB.values[0], anchorB.values[1])
	}

	fun removeShape() {
		physicsBody.clear()
	}

	/**
	 * Width and height are the measured size times scale, and the centred hit rect is at least the
	 * minimum in pixels, converted to local units. Example: dpScale 2, scale 1 and measured 40x20
	 * give minimum 60 and hit rect (-30, -30, 60, 60).
	 */
	@JvmOverloads
	fun autoSizeAndHitArea(minW: Int = -1, minH: Int = -1) {
		val minWc = if (minW == -1) (30 * DeviceInfo.dpScale).toInt() else minW
		val minHc = if (minH == -1) (30 * DeviceInfo.dpScale).toInt() else minH

		val point = Point()
		DisplayUtil.measureSize(content, point)

		width = point.values[0] * scale
		height = point.values[1] * scale


		point.values[0] = Math.max(point.values[0], minWc / scale)
		point.values[1] = Math.max(point.values[1], minHc / scale)


		this.hitRect = Rectangle(-point.values[0] / 2, -point.values[1] / 2, point.values[0], point.values[1])
	}

	val dobScale: Float
		get() {
			return super.scaleX

		}

	fun applyTorque(power: Float) {
		val physicsWorld = PhysicsManager.instance.world
		for (id in physicsBody) {
			physicsWorld.applyTorque(id, power)
		}
	}

	protected open fun doTap(e: RsEvent) {

	}

	protected open fun doExited() {

	}

	override fun frameUpdate(elapsed: Long) {

		super.frameUpdate(elapsed)

		if (physicsBody.isEmpty()) return
		val physicsWorld = PhysicsManager.instance.world
		val content = this.content
		if (content is DisplayTile) {
			val transform = physicsWorld.getBodyTransform(physicsBody[0])
					?: throw IllegalStateException("Required value was null.")
			// The body transform is taken as a centre point, so half the rotated tile size is
			// subtracted to get the top-left corner; the worldX and worldY setters then
			// re-project.
			val halfSize = Point(content.width, content.height).rotate(transform[2]).scale(0.5f)
			worldX = transform[0] - halfSize.values[0]
			worldY = transform[1] - halfSize.values[1]
			rotation = transform[2]
		}

	}

	/**
	 * Called when the play state changes.
	 */
	protected open fun doPlayChange(play: Boolean) {

	}

	private fun syncScriptPlay() {
		val isScriptPlaying = this.isPlay
		script?.isPlay = isScriptPlaying
	}

	companion object {

		const val EVENT_EXIT = "exit"

		@JvmStatic
		fun getDobZ(dob: DisplayObject): Float {
			return when (dob) {

				is PhysicsActor -> dob.worldZ
				else -> dob.pseudoZ
			}

		}
	}
}

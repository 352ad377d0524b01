/*
 * Checks a PhysicsActor on a bare stage: projection of world coordinates through a Projector,
 * mirroring by direction, depth ordering among a layer's children, script running and queueing,
 * pointer dragging and box bodies. Every test builds a fresh Stage with one layer, under a
 * ThreadController installed on Clock before the stage exists and removed in tearDown. Scripts
 * advance only when the shared Ticker is ticked by hand, or when the actor's own tick is called,
 * so each frame is explicit. Pointer events go straight to motion() without any stage dispatch.
 */
package rs.lib.mp.gl.actor

import ba.Projector
import i9.PhysicsManager
import j8.Ticker
import ma.Script
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Stage
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class PhysicsActorTest {
	private lateinit var stage: Stage
	private lateinit var layer: DisplayObjectContainer
	/**
	 * Only actors whose ticker is set to this one are driven by it; each tick(ms) call is one
	 * frame.
	 */
	private val ticker = Ticker()

	/** Finishes itself on its n-th tick. */
	private class Steps(val n: Int) : Script() {
		// Counts doUpdate calls, so a test can tell whether a paused actor's script was updated.
		var ticks = 0
		override fun doUpdate(timestamp: Long) {
			// Steps(2) finishes on its second update: in the first test, tick(0) leaves it running
			// and tick(16) finishes it and starts the queued one.
			if (++ticks == n) finish()
		}
	}

	/**
	 * A single-pointer event at (x, y) with timestamp 0. The tests send type 0 to press, 2 to move
	 * and 1 to release, and hDrag presets isHorizontalDrag.
	 */
	private class Pointer(type: Int, x: Float, y: Float, hDrag: Boolean = false) : RsEvent(type, x, y, 0L) {
		init {
			isHorizontalDrag = hDrag
		}
		override fun getButtonState() = 0
		override fun getPointerId(index: Int) = 0
		override fun getPointerType(index: Int) = 0
		override fun getPointerX(index: Int) = x
		override fun getPointerY(index: Int) = y
		override fun getPointerCount() = 1
	}

	@Before
	fun setUp() {
		Clock.setCurrentThreadController(ThreadController("stage"))
		stage = object : Stage(Renderer("test")) {}
		layer = DisplayObjectContainer()
		stage.addChild(layer)
	}

	@After
	fun tearDown() {
		stage.dispose()
		Clock.setCurrentThreadController(null)
	}

	/**
	 * Z-order updating is on before worldZ is set, and worldZ is set after addChild, so the actor
	 * is placed among siblings that already exist.
	 */
	private fun actor(z: Float) = PhysicsActor(DisplayObjectContainer()).also {
		it.isZOrderUpdateEnabled = true
		layer.addChild(it)
		it.worldZ = z
	}

	@Test
	fun projectsOrdersFlipsRunsScriptsDragsAndMakesBodies() {
		val projector = Projector(100f, 0f, 200f)
		// The 20 by 10 size decides the body offset at the end of the test: half of it, 10 and 5.
		val a = PhysicsActor(DisplayTile().apply { setSize(20f, 10f) })
		a.projector = projector
		layer.addChild(a)
		a.worldZ = 100f
		a.worldX = 200f
		a.worldY = 200f
		// Depth 100 at distance 100 halves everything towards the vanishing point.
		assertEquals(100f, a.x, 1e-4f)
		assertEquals(100f, a.y, 1e-4f)
		assertEquals(0.5f, a.scaleX, 1e-6f)
		// Moving the horizon shifts only y: 50 + (200 - 50) * 0.5 = 125.
		projector.horizonY = 50f
		assertEquals(125f, a.y, 1e-4f)
		// Direction 1 faces against mcDirection 2, so the sprite mirrors.
		a.direction = 1
		assertEquals(-0.5f, a.scaleX, 1e-6f)

		a.isZOrderUpdateEnabled = true
		val near = actor(0f)
		val far = actor(300f)
		// Larger depth comes earlier in the list: 300, then 100, then 0.
		assertEquals(listOf(far, a, near), layer.children)

		a.ticker = ticker
		val first = Steps(2)
		val second = Steps(1)
		a.runScript(first)
		a.runNextScript(second)
		ticker.tick(0)
		assertSame(first, a.script)
		ticker.tick(16)
		assertSame(second, a.script)
		ticker.tick(32)
		assertNull(a.script)
		assertFalse(second.isCancelled)

		// Called on each press to build the script that follows the pointer.
		a.createDragScript = { DragScript(it) }
		val x0 = a.screenX
		val y0 = a.screenY
		a.motion(Pointer(0, 10f, 10f))
		assertTrue(a.script is DragScript)
		a.motion(Pointer(2, 40f, 30f, hDrag = true))
		// Only the flagged axis follows the pointer.
		assertEquals(x0 + 30f, a.screenX, 1e-3f)
		assertEquals(y0, a.screenY, 1e-3f)
		a.motion(Pointer(1, 40f, 30f))
		assertNull(a.script)
		assertFalse(a.isPressed)

		val wx = a.worldX
		val wy = a.worldY
		// One box body is made at the actor's current world position.
		a.addBoxShape(0f)
		assertEquals(1, a.physicsBody.size)
		val t = PhysicsManager.instance.world.getBodyTransform(a.physicsBody[0])!!
		assertEquals(wx, t[0], 1e-3f)
		assertEquals(wy, t[1], 1e-3f)
		// With the body at t, the actor lands at t minus half the tile's size: (t0 - 10, t1 - 5).
		a.frameUpdate(0)
		// The body holds the tile's centre; the actor goes to its corner.
		assertEquals(t[0] - 10f, a.worldX, 1e-3f)
		assertEquals(t[1] - 5f, a.worldY, 1e-3f)
	}

	@Test
	fun depthOrderSkipsHiddenAndUnknownDepthsAndKeepsEqualDepths() {
		// Added order gives [a, hidden, plain]; then b at 200 is moved before a.
		val a = actor(100f)
		val hidden = actor(0f).apply { isVisible = false }
		val plain = DisplayObjectContainer()
		layer.addChild(plain)
		val b = actor(200f)
		// b passes the plain child and the hidden actor, then a, which is nearer.
		assertEquals(listOf(b, a, hidden, plain), layer.children)
		val c = actor(100f)
		// Equal depth stops the scan, so c stays where it was added.
		assertEquals(listOf(b, a, hidden, plain, c), layer.children)
		// A pseudoZ overrides worldZ and counts as depth.
		plain.pseudoZ = 50f
		c.worldZ = 40f
		assertEquals(listOf(b, a, hidden, plain, c), layer.children)
		// 60 is deeper than plain's pseudoZ of 50, so c moves before it; at 40 it was nearer and
		// stayed after.
		c.worldZ = 60f
		assertEquals(listOf(b, a, hidden, c, plain), layer.children)
	}

	@Test
	fun cancelledScriptDoesNotStartTheQueuedOneButAControlPointDoes() {
		val a = actor(0f)
		a.ticker = ticker
		val s1 = Steps(5)
		val s2 = Steps(5)
		val s3 = Steps(5)
		a.runScript(s1)
		a.runNextScript(s2)
		a.runScript(s3)
		// Running s3 now cancels s1 and drops the queued s2.
		assertTrue(s1.isCancelled)
		assertFalse(s2.isRunning)
		assertSame(s3, a.script)

		val s4 = Steps(5)
		a.runNextScript(s4)
		// Ends the running s3 as cancelled and starts the queued s4 at once.
		a.controlPoint()
		assertTrue(s3.isCancelled)
		assertSame(s4, a.script)
		assertTrue(s4.isRunning)

		// A paused actor pauses its script.
		a.isPlay = false
		// Calling tick directly while paused leaves the script's tick count at 0.
		a.tick(16)
		assertEquals(0, s4.ticks)
		a.isPlay = true
		ticker.tick(32)
		assertEquals(1, s4.ticks)
	}

	@Test
	fun tapWithoutDragFinishesTheDragScriptSoTheNextPressMakesANewOne() {
		val a = actor(0f)
		var made = 0
		var taps = 0
		a.createDragScript = { made++; DragScript(it) }
		a.onTap.add { _: RsEvent -> taps++ }
		val x0 = a.screenX
		a.motion(Pointer(0, 10f, 10f))
		// A move without a drag flag moves nothing.
		a.motion(Pointer(2, 12f, 10f))
		// A release with no drag in between counts as a tap and finishes the DragScript.
		a.motion(Pointer(1, 12f, 10f))
		assertEquals(1, taps)
		assertEquals(x0, a.screenX, 1e-6f)
		assertNull(a.script)
		a.motion(Pointer(0, 10f, 10f))
		// The factory runs again because the first script was finished on release.
		assertEquals(2, made)
	}
}

package motion

object Directions {
    /**
     * 1 for the rightward directions (2 and 3, as PhysicsActor.directionSign), else -1.
     */
    fun sign(direction: Int): Int = if (direction == 2 || direction == 3) 1 else -1
}

package app.geometry

/**
 * The landscape's queue of pending work (Landscape.taskQueue).
 */
class TaskQueue

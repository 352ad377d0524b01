package app.crowd

/**
 * The crowd density a passenger factory works with; nothing of it is read yet.
 */
class MenDensityController

package rs.lib.mp.pixi

/**
 * Other names the tree uses for the scene graph's classes.
 */
typealias MpStage = Stage

typealias DisplayContainer = DisplayObjectContainer

/**
 * DisplaySprite and Sprite are both RegionImage, not separate classes.
 */
typealias DisplaySprite = RegionImage

typealias Sprite = RegionImage

typealias PointF = Point

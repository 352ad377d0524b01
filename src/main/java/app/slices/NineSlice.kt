/*
 * Cuts a texture region into nine sub-textures that share its base texture, using a grid rectangle
 * that marks the central cell. The grid is copied and divided by the base texture's density. Its
 * edges then split the region into three columns and three rows.
 */
package app.slices

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

class NineSlice(val subTexture: Texture, private var grid: Rectangle) {

    val normalizedGrid: Rectangle

    val topLeft: Texture

    val topCenter: Texture

    val topRight: Texture

    val middleLeft: Texture

    val middle: Texture

    val middleRight: Texture

    val bottomLeft: Texture

    val bottomCenter: Texture

    val bottomRight: Texture

    init {

        // Work on a copy so that the caller's rectangle is not modified
        this.grid = Rectangle(grid.x, grid.y, grid.width, grid.height)
        // normalizedGrid refers to the same copy, so it reflects the density division below.
        normalizedGrid = this.grid

        val d = subTexture.baseTexture.density

        // Divides every grid field by density, so density 2 turns x=20 and width=60 into 10 and
        // 30.
        this.grid.x /= d
        this.grid.y /= d
        this.grid.width /= d
        this.grid.height /= d

        val rect = this.subTexture.rect
        val bt = this.subTexture.baseTexture

        val x = rect.x

        val y = rect.y

        val w = rect.width

        val h = rect.height

        val outerLeft = this.grid.x
        val outerTop = this.grid.y

        // The right and bottom margins are what remains of the region past the grid. For example,
        // width 100 with grid x 10 and width 60 gives outerRight 30.
        val outerRight = w - (this.grid.x + this.grid.width)
        val outerBottom = h - (this.grid.y + this.grid.height)

        // Offsets add the rect's x and y, so each piece lies inside the sub-texture's own area of
        // the base texture. Column widths are grid.x, grid.width and outerRight; row heights are
        // grid.y, grid.height and outerBottom.
        topLeft = Texture(bt, Rectangle(x, y, this.grid.x, this.grid.y))
        topCenter = Texture(bt, Rectangle(x + outerLeft, y, this.grid.width, this.grid.y))
        topRight = Texture(bt, Rectangle(x + outerLeft + this.grid.width, y, outerRight, this.grid.y))

        middleLeft = Texture(bt, Rectangle(x, y + outerTop, this.grid.x, this.grid.height))
        middle = Texture(bt, Rectangle(x + outerLeft, y + outerTop, this.grid.width, this.grid.height))
        middleRight = Texture(bt, Rectangle(x + outerLeft + this.grid.width, y + outerTop, outerRight, this.grid.height))

        bottomLeft = Texture(bt, Rectangle(x, y + outerTop + this.grid.height, this.grid.x, outerBottom))
        bottomCenter = Texture(bt, Rectangle(x + outerLeft, y + outerTop + this.grid.height, this.grid.width, outerBottom))
        bottomRight =
            Texture(bt, Rectangle(x + outerLeft + this.grid.width, y + outerTop + this.grid.height, outerRight, outerBottom))

    }

}

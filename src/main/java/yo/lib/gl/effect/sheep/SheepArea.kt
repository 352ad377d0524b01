/*
 * Holds the outline shape SheepFlock samples and tests points against.
 */
package yo.lib.gl.effect.sheep

import aa.AreaShape

class SheepArea {
    lateinit var outline: AreaShape
}

package app.man

import rs.lib.mp.pixi.SpriteTree

/**
 * Makes people from the sprite tree's "man" symbol (or a named character's symbol), with a shirt
 * colour of the first kinds of a palette.
 */
class ManFactory(private val spriteTree: SpriteTree) {
    /**
     * A man of one of the first kinds (1..6) of shirts.
     */
    fun create(kinds: Int): Man {
        val man = Man(ManBody(spriteTree.getDisplayObject("man")))
        // nextInt(n) gives 0..n-1, so kinds 3 picks among the first three shirts. Out-of-range
        // kinds are clamped to 1..6.
        man.content.color = SHIRTS[kotlin.random.Random.nextInt(kinds.coerceIn(1, SHIRTS.size))]
        return man
    }

    /**
     * No shirt colour is set, so named characters keep their own art.
     */
    fun createNamed(name: String): Man = Man(ManBody(spriteTree.getDisplayObject(name)))

    private companion object {
        val SHIRTS = intArrayOf(0x3060C0, 0xC03030, 0x30A050, 0xE0C040, 0x808080, 0xA050C0)
    }
}

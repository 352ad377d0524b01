package device

class ScreenInfo private constructor() {
    /**
     * The density class, as DeviceInfo.density() gives it.
     */
    fun getDpi(): Int = DeviceInfo.density()

    /**
     * The one shared instance; the constructor is private.
     */
    companion object {
        @JvmField
        val instance = ScreenInfo()
    }
}

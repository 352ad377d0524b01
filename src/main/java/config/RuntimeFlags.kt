package config

/**
 * Build-time switches: whether views follow time-zone changes of the device, and whether the
 * focus strip is hidden on D-pad devices.
 */
object RuntimeFlags {
    const val listenTimeZone = true
    /**
     * A const is inlined where it is read, so a change needs a rebuild of its readers.
     */
    const val hideFocusFrame = false
}

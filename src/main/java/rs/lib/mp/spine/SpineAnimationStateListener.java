package rs.lib.mp.spine;

/**
 * Receives Spine animation-state callbacks from the native runtime (animStateSetListener,
 * trackEntrySetListener).
 */
public interface SpineAnimationStateListener {
}

/*
 * Binds the SpineNative interface to JNI native methods, so skeleton loading, animation, bone and
 * track logic all runs in a native library. A skeleton is addressed by a pair of ints, a ppr index
 * plus an id. Animation states, animation data, track entries, bones and skeletons are passed as
 * long handles. Arrays named out or outPrediction are allocated by the caller and passed by
 * reference, so results land in them rather than in a return value. The constructor is private, so
 * INSTANCE is the only object.
 */
package rs.lib.android;

import nativeapi.SpineNative;

import rs.lib.mp.spine.SpineAnimationStateListener;

public final class RsAndroidNativeSpine implements SpineNative {
    public static final RsAndroidNativeSpine INSTANCE = new RsAndroidNativeSpine();

    private RsAndroidNativeSpine() {
    }

    /**
     * Takes the atlas as raw bytes and each texture as its own byte array, along with every
     * animation name to load; callers get back the int result and whatever is written into
     * outPrediction.
     */
    @Override
    public native int loadSkeleton(int pprID, long animationState, String idleAnimationName, String[] animations, byte[] atlasData, byte[][] textures, long[] outPrediction);

    @Override
    public native void setSkeleton(int pprIndex, int id, String skinName, long[] outPrediction);

    @Override
    public native void update(int pprIndex, int id, float dt);

    @Override
    public native void renderSkeleton(int pprIndex, int id, int pMatrixHandle);

    /**
     * Writes into the caller's out array and also returns an int, so the array must be large
     * enough for everything the native side writes.
     */
    @Override
    public native int getSlotAtlasRegion(int pprIndex, int id, String slotName, float[] out);

    @Override
    public native void setColor(int pprIndex, int id, float[] color, float[] colorTrans);

    @Override
    public native void setColorForAttachment(int pprIndex, int id, String attachmentName, float[] color);

    /**
     * Colors are float arrays rather than packed ints, so each array must hold as many components
     * as the native side reads.
     */
    @Override
    public native void setColorForSlot(int pprIndex, int id, String slotName, float[] color, float[] colorTrans, boolean depth);

    /**
     * Unlike the animState methods, which take a long, this takes the animation state as an int.
     */
    @Override
    public native void getBounds(int index, int id, int animationStateHandle, float[] out);

    @Override
    public native int freeSkeleton(int pprIndex, int id, boolean keepAnimations);

    @Override
    public native long animStateAddAnimation(long animationState, int track, int repeatCount, String name, boolean append, float delay);

    /**
     * The mix duration here is an int named in milliseconds, while animDataSetDefaultMix and
     * animDataSetMix take a float mix, so callers must not pass one where the other is expected
     * without converting.
     */
    @Override
    public native long animStateAddEmptyAnimation(long animationState, int track, int mixDurationMs, float delay, float animStart);

    @Override
    public native void animStateClearTrack(long animationState, int track);

    @Override
    public native void animStateClearTracks(long animationState);

    @Override
    public native void animStateDisableQueue(long animationState);

    @Override
    public native void animStateEnableQueue(long animationState);

    /**
     * Needs the ppr index as well as the animation state handle, unlike most animState calls,
     * which take only the handle.
     */
    @Override
    public native float animStateGetAnimationDuration(long animationState, int ppr, String name);

    @Override
    public native long animStateGetCurrent(long animationState, int track);

    @Override
    public native long animStateSetAnimation(long animationState, int track, int repeatCount, String name, boolean keepAlpha);

    @Override
    public native long animStateSetEmptyAnimation(long animationState, int track, int mixDurationMs, float animStart);

    @Override
    public native void animStateSetEmptyAnimations(long animationState, int ppr, float defaultMix);

    /**
     * Passes a Java listener object into native code, which may call methods on it; the ppr index
     * travels with it.
     */
    @Override
    public native void animStateSetListener(long animationState, int ppr, SpineAnimationStateListener listener);

    @Override
    public native void animStateSetTimeScale(long animationState, float timeScale);

    /**
     * flipX and flipY are floats rather than booleans, and placing is an int code; all of them are
     * forwarded unchanged.
     */
    @Override
    public native void attachSkeletonToSlot(int pprIndex, int handle, String slotName, String skeletonName, float width, float height, float scale, float offsetX, float offsetY, float flipX, float flipY, int placing, int trackIndex, float delay, boolean useBoneParent);

    @Override
    public native void animDataSetDefaultMix(long animationData, float mix);

    @Override
    public native void animDataSetMix(long animationData, String animation1, String animation2, float mix);

    @Override
    public native void animDataAddEvent(long animationData, String animation, int event, String eventName);

    /**
     * Writes into the caller's out array; getBonePositionForTime does the same but adds a time
     * argument.
     */
    @Override
    public native void getBonePosition(int pprIndex, int id, String name, float[] out);

    @Override
    public native void getBonePositionForTime(int pprIndex, int id, String name, float time, float[] out);

    @Override
    public native void setBonePosition(int pprIndex, int id, String name, float x, float y);

    @Override
    public native void setBoneScale(int pprIndex, int id, String name, float x, float y);

    @Override
    public native void trackEntrySetDelay(long trackEntry, float delay);

    @Override
    public native float trackEntryGetAnimationEnd(long trackEntry);

    @Override
    public native java.lang.String trackEntryGetAnimationName(long trackEntry);

    @Override
    public native float trackEntryGetAnimationStart(long trackEntry);

    @Override
    public native float trackEntryGetTrackRemainingTime(long trackEntry);

    @Override
    public native float trackEntryGetTrackTime(long trackEntry);

    @Override
    public native boolean trackEntryIsComplete(long trackEntry);

    @Override
    public native void trackEntrySetAlpha(long trackEntry, float alpha);

    @Override
    public native void trackEntrySetAnimationEnd(long trackEntry, float value);

    @Override
    public native void trackEntrySetAnimationLast(long trackEntry, float last);

    @Override
    public native void trackEntrySetAnimationStart(long trackEntry, float value);

    @Override
    public native void trackEntrySetListener(long trackEntry, int ppr, SpineAnimationStateListener listener);

    @Override
    public native void trackEntrySetLoop(long trackEntry, boolean loop);

    @Override
    public native void trackEntrySetMixDuration(long trackEntry, float duration);

    @Override
    public native void trackEntrySetMixTime(long trackEntry, float time);

    @Override
    public native void trackEntrySetReverse(long trackEntry, boolean reverse);

    @Override
    public native void trackEntrySetShortestRotation(long trackEntry, boolean shortestRotation);

    @Override
    public native void trackEntrySetTimeScale(long trackEntry, float time);

    @Override
    public native void trackEntrySetTrackEnd(long trackEntry, float value);

    @Override
    public native void trackEntrySetTrackTime(long trackEntry, float time);

    @Override
    public native float boneGetX(long bone);

    @Override
    public native float boneGetY(long bone);

    @Override
    public native float boneGetScale(long bone);

    @Override
    public native float boneGetWorldX(long bone);

    @Override
    public native float boneGetWorldY(long bone);

    @Override
    public native boolean boneIsActive(long bone);

    @Override
    public native void boneSetActive(long bone, boolean active);

    @Override
    public native void boneSetX(long bone, float value);

    @Override
    public native void boneSetY(long bone, float value);

    @Override
    public native void boneSetScaleX(long bone, float value);

    @Override
    public native void boneSetScaleY(long bone, float value);

    /**
     * Takes a skeleton handle and a bone name and returns a long of the kind the bone methods
     * take; the result for an unknown name is decided natively.
     */
    @Override
    public native long skeletonFindBone(long skeleton, String name);

    @Override
    public native java.lang.String skeletonGetSkin(long skeleton);

    @Override
    public native void skeletonSetAttachment(long skeleton, String name, String attachmentName);

    @Override
    public native void skeletonSetScaleX(long skeleton, float value);

    @Override
    public native void skeletonSetScaleY(long skeleton, float value);

    @Override
    public native void skeletonSetSkin(long skeleton, String name);

    @Override
    public native void skeletonSetToSetupPose(long skeleton);

    /**
     * Like animStateGetAnimationDuration, this needs the ppr index as well as the handle.
     */
    @Override
    public native boolean animStateHasAnimation(long animationState, int ppr, String name);
}

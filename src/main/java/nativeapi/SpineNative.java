/*
 * The interface declares native calls only, and their behaviour lies in the binding. The calls
 * fall into groups by their first arguments: skeleton calls take an int index and an int id, and
 * the animState, trackEntry, bone, skeleton and animData calls each take a long handle of their
 * kind. Several calls write their results into float or long arrays that the caller passes in.
 */
package nativeapi;

import rs.lib.mp.spine.SpineAnimationStateListener;

/**
 * The native Spine runtime's calls (RsAndroidNativeSpine binds them).
 */
public interface SpineNative {
    /**
     * This takes the atlas as one byte array and the textures as an array of byte arrays, together
     * with an animation-state handle and the idle animation's name.
     */
    int loadSkeleton(int pprID, long animationState, String idleAnimationName, String[] animations, byte[] atlasData, byte[][] textures, long[] outPrediction);

    void setSkeleton(int pprIndex, int id, String skinName, long[] outPrediction);

    void update(int pprIndex, int id, float dt);

    void renderSkeleton(int pprIndex, int id, int pMatrixHandle);

    /**
     * This writes into the caller's out array and also returns an int.
     */
    int getSlotAtlasRegion(int pprIndex, int id, String slotName, float[] out);

    void setColor(int pprIndex, int id, float[] color, float[] colorTrans);

    void setColorForAttachment(int pprIndex, int id, String attachmentName, float[] color);

    void setColorForSlot(int pprIndex, int id, String slotName, float[] color, float[] colorTrans, boolean depth);

    void getBounds(int index, int id, int animationStateHandle, float[] out);

    int freeSkeleton(int pprIndex, int id, boolean keepAnimations);

    /**
     * The add and set calls on an animation state return long values, which is the type the
     * trackEntry calls take as their first argument.
     */
    long animStateAddAnimation(long animationState, int track, int repeatCount, String name, boolean append, float delay);

    /**
     * The mix duration here is an int named in ms, while trackEntrySetMixDuration takes a float
     * duration.
     */
    long animStateAddEmptyAnimation(long animationState, int track, int mixDurationMs, float delay, float animStart);

    void animStateClearTrack(long animationState, int track);

    void animStateClearTracks(long animationState);

    void animStateDisableQueue(long animationState);

    void animStateEnableQueue(long animationState);

    /**
     * Unlike most animState calls, this one also takes a ppr int, as do
     * animStateSetEmptyAnimations, animStateSetListener and animStateHasAnimation.
     */
    float animStateGetAnimationDuration(long animationState, int ppr, String name);

    long animStateGetCurrent(long animationState, int track);

    long animStateSetAnimation(long animationState, int track, int repeatCount, String name, boolean keepAlpha);

    long animStateSetEmptyAnimation(long animationState, int track, int mixDurationMs, float animStart);

    void animStateSetEmptyAnimations(long animationState, int ppr, float defaultMix);

    void animStateSetListener(long animationState, int ppr, SpineAnimationStateListener listener);

    void animStateSetTimeScale(long animationState, float timeScale);

    /**
     * flipX and flipY are passed as floats, and placing, trackIndex and delay go with them in the
     * same call.
     */
    void attachSkeletonToSlot(int pprIndex, int handle, String slotName, String skeletonName, float width, float height, float scale, float offsetX, float offsetY, float flipX, float flipY, int placing, int trackIndex, float delay, boolean useBoneParent);

    void animDataSetDefaultMix(long animationData, float mix);

    void animDataSetMix(long animationData, String animation1, String animation2, float mix);

    void animDataAddEvent(long animationData, String animation, int event, String eventName);

    void getBonePosition(int pprIndex, int id, String name, float[] out);

    /**
     * This works like getBonePosition but adds a time argument, and it writes into out.
     */
    void getBonePositionForTime(int pprIndex, int id, String name, float time, float[] out);

    void setBonePosition(int pprIndex, int id, String name, float x, float y);

    void setBoneScale(int pprIndex, int id, String name, float x, float y);

    void trackEntrySetDelay(long trackEntry, float delay);

    float trackEntryGetAnimationEnd(long trackEntry);

    java.lang.String trackEntryGetAnimationName(long trackEntry);

    float trackEntryGetAnimationStart(long trackEntry);

    float trackEntryGetTrackRemainingTime(long trackEntry);

    float trackEntryGetTrackTime(long trackEntry);

    boolean trackEntryIsComplete(long trackEntry);

    void trackEntrySetAlpha(long trackEntry, float alpha);

    void trackEntrySetAnimationEnd(long trackEntry, float value);

    void trackEntrySetAnimationLast(long trackEntry, float last);

    void trackEntrySetAnimationStart(long trackEntry, float value);

    /**
     * This takes a ppr int along with the listener, as animStateSetListener does.
     */
    void trackEntrySetListener(long trackEntry, int ppr, SpineAnimationStateListener listener);

    void trackEntrySetLoop(long trackEntry, boolean loop);

    void trackEntrySetMixDuration(long trackEntry, float duration);

    void trackEntrySetMixTime(long trackEntry, float time);

    void trackEntrySetReverse(long trackEntry, boolean reverse);

    void trackEntrySetShortestRotation(long trackEntry, boolean shortestRotation);

    void trackEntrySetTimeScale(long trackEntry, float time);

    void trackEntrySetTrackEnd(long trackEntry, float value);

    void trackEntrySetTrackTime(long trackEntry, float time);

    /**
     * Each bone call takes a long bone handle, which is the same type skeletonFindBone returns.
     */
    float boneGetX(long bone);

    float boneGetY(long bone);

    float boneGetScale(long bone);

    float boneGetWorldX(long bone);

    float boneGetWorldY(long bone);

    boolean boneIsActive(long bone);

    void boneSetActive(long bone, boolean active);

    void boneSetX(long bone, float value);

    void boneSetY(long bone, float value);

    void boneSetScaleX(long bone, float value);

    void boneSetScaleY(long bone, float value);

    long skeletonFindBone(long skeleton, String name);

    /**
     * This returns a String, the same type skeletonSetSkin takes as its name.
     */
    java.lang.String skeletonGetSkin(long skeleton);

    void skeletonSetAttachment(long skeleton, String name, String attachmentName);

    void skeletonSetScaleX(long skeleton, float value);

    void skeletonSetScaleY(long skeleton, float value);

    void skeletonSetSkin(long skeleton, String name);

    void skeletonSetToSetupPose(long skeleton);

    boolean animStateHasAnimation(long animationState, int ppr, String name);
}

/*
 * Lists the states a player can report and declares setState, which is implemented in native code
 * and receives each one. The enum's declaration order fixes each state's ordinal.
 */
package tv.tvip.libtvip;

/**
 * The native player hears each state change through setState.
 */
public class STBPlayerNativeCallback {
    public enum STBPlayerState {
        STBPlayerState_eStopped,
        STBPlayerState_eReadingMeta,
        STBPlayerState_eMetaReady,
        STBPlayerState_ePreparing,
        STBPlayerState_ePlaying,
        STBPlayerState_ePaused,
        STBPlayerState_eEofReached,
        STBPlayerState_eError
    }

    public static native void setState(STBPlayerState state);
}

/*
 * Holds the state and video layout logic shared by player implementations. setNewState forwards
 * each state change to STBPlayerNativeCallback and records it in mLastPlayerState, which
 * subclasses read to decide which commands are allowed. resizeVideoWindow stores a WindowMode, and
 * resizeVideoWindowInt picks either windowed placement in base coordinates or full-screen aspect
 * handling. Every layout and keep-screen-on change is posted to the surface view, so it runs on
 * the view's thread with the root view size of that moment. Until setSurfaceView is called these
 * calls do nothing.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState;

public abstract class BaseMediaPlayer implements IAndroidMediaPlayer {
    /**
     * Width divided by height; the starting value of mLastVideoAspectRatio used by the full-screen
     * layout.
     */
    public final static float DEFAULT_VIDEO_ASPECT_RATIO = 1.78f;
    private static final String TAG = "BaseMediaPlayer";
    /**
     * Starts as Stopped and is updated by setNewState.
     */
    public STBPlayerState mLastPlayerState = STBPlayerState.STBPlayerState_eStopped;
    public Context mContext;
    /**
     * Width/height of the video for full-screen layout; 0 makes that layout do nothing.
     */
    public float mLastVideoAspectRatio = DEFAULT_VIDEO_ASPECT_RATIO;
    /**
     * Null until setSurfaceView; every layout helper checks it before posting work.
     */
    public View mSurfaceView;

    // Track management
    public String[] mAudioTracks = null;
    /**
     * Null means no tracks are known; JavaMediaPlayer turns null into an empty array.
     */
    public String[] mSubtitleTracks = null;

    // Selected window mode
    public WindowMode mSelectedWindowMode = new WindowMode(AspectRatio.Box, 0, 0, 0, 0, 0, 0);

    public BaseMediaPlayer(Context context) {
        mContext = context;
    }

    @Override
    public String[] getAudioTracks() {
        return mAudioTracks;
    }

    @Override
    public String[] getSubtitleTracks() {
        return mSubtitleTracks;
    }

    /**
     * Posted rather than called directly, because state changes can come from MediaPlayer listener
     * threads while view properties belong to the view's thread.
     */
    public void keepScreenOn(final boolean screenOn) {
        if (mSurfaceView != null) {
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    mSurfaceView.setKeepScreenOn(screenOn);
                }
            });
        }
    }

    public void resizeVideoWindow(AspectRatio aspectRatio, int x, int y, int w, int h, int baseW, int baseH) {
        Log.i(TAG, "Resize VW: " + x + "x" + y + ", " + w + "x" + h + ", base: " + baseW + "x" + baseH + " ratio: " + aspectRatio.ordinal());
        // The whole mode is replaced, so later relayouts, which re-read this field, use the newest
        // ratio and geometry.
        mSelectedWindowMode = new WindowMode(aspectRatio, x, y, w, h, baseW, baseH);

        // Redraw mode
        resizeVideoWindowInt();
    }

    public void resizeVideoWindowInt() {
        // This method is (re) called when window mode is changed while playing or mode is changed.
        // Windowed mode is only when all dims are set, if at least one is zero just use fullscreen mode.
        if (mSelectedWindowMode.baseW > 0 && mSelectedWindowMode.baseH > 0 &&
                mSelectedWindowMode.w > 0 && mSelectedWindowMode.h > 0
        ) {
            // Example: x=100, y=50, w=640, h=360 on a 1280x720 base is windowed, while the same
            // call with w=0 falls back to full screen using the stored ratio.
            setupWindowedMode(mSelectedWindowMode.x, mSelectedWindowMode.y, mSelectedWindowMode.w, mSelectedWindowMode.h,
                    mSelectedWindowMode.baseW, mSelectedWindowMode.baseH);
        } else {
            setupFullScreenVideoAspectRatio();
        }
    }

    public void setAudioTrackIndex(int index) {
        // Override if supported
    }

    @Override
    public boolean setDrmConfig(String drmConfig) {
        // Default means DRM is not supported; subclasses override it to accept a config.
        return false;
    }

    public void setNewState(STBPlayerState newState) {
        // The native callback runs first, so during it mLastPlayerState still holds the previous
        // state.
        STBPlayerNativeCallback.setState(newState);
        mLastPlayerState = newState;
    }

    @Override
    public void setSubtitleLayout(FrameLayout subtitlesLayout) {
        // Override if supported
    }

    public void setSubtitleTrackIndex(int index) {
        // Override if supported
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    public void setupFullScreenVideoAspectRatio() {
        if (mSurfaceView != null) {
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    if (mLastVideoAspectRatio == 0) {
                        return; // for some reason video is not running, do nothing
                    }
                    // Sizes come from the root view, that is the whole window, not the view's
                    // parent.
                    final float screenWidth = mSurfaceView.getRootView().getWidth();
                    final float screenHeight = mSurfaceView.getRootView().getHeight();
                    final float screenAspectRatio = screenWidth / screenHeight;
                    ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
                    // Start from the full window; Box and PanScan then shrink or enlarge one axis,
                    // other modes keep it.
                    params.width = (int) screenWidth;
                    params.height = (int) screenHeight;
                    switch (mSelectedWindowMode.ratio) {
                        case Box:
                            // In box mode, we only change x or y and fill the rest with black bars
                            mSurfaceView.setX(0);
                            mSurfaceView.setY(0);
                            params.width = (int) screenWidth;
                            params.height = (int) screenHeight;
                            // A 0.05 tolerance avoids bars for near-equal ratios: video 1.78 on
                            // 1920x1080 (1.777…) differs by 0.002, so no bars. Video 2.35 gives
                            // height 1920/2.35 = 817 and y = (1080-817)/2 = 131.5.
                            if (mLastVideoAspectRatio - screenAspectRatio > 0.05) {
                                // Video is wider than screen. Add bars top and bottom
                                params.height = (int) (params.width / mLastVideoAspectRatio);
                                mSurfaceView.setY((screenHeight - params.height) / 2);
                            } else if (screenAspectRatio - mLastVideoAspectRatio > 0.05) {
                                // Screen is wider than video. Add bars to left and right.
                                params.width = (int) (params.height * mLastVideoAspectRatio);
                                // Example: video 1.33 on 1920x1080 gives width 1080*1.33 = 1436
                                // and x = (1920-1436)/2 = 242.
                                mSurfaceView.setX((screenWidth - params.width) / 2);
                            }
                            break;
                        case PanScan:
                            // This is a little bit trickier, we want to find largest axle and scale it to
                            // cut smaller. by increasing scaling enough, smaller axle is impossible to be displayed
                            // completely
                            if (mLastVideoAspectRatio >= screenAspectRatio) {
                                // The view is made wider than the window and centred with a
                                // negative x, so the sides are cut off: video 2.35 on 1920x1080
                                // gives width 2538 and x = -309. This branch has no tolerance,
                                // unlike Box.
                                params.width = (int) (params.height * mLastVideoAspectRatio);
                                mSurfaceView.setX(-(params.width - screenWidth) / 2);
                                mSurfaceView.setY(0);
                            } else {
                                // Taller video is scaled past the window height and shifted up by
                                // half the overflow, cutting top and bottom.
                                params.height = (int) (params.width / mLastVideoAspectRatio);
                                mSurfaceView.setY(-(params.height - screenHeight) / 2);
                                mSurfaceView.setX(0);
                            }
                            break;
                        // Zoom, Full and Combined keep the full-window size set above and only
                        // reset the position.
                        default:
                            mSurfaceView.setX(0);
                            mSurfaceView.setY(0);
                    }
                    mSurfaceView.setLayoutParams(params);
                }

            });
            return;
        }
    }

    public void setupWindowedMode(int x, int y, int w, int h, int baseW, int baseH) {
        if (mSurfaceView != null) {
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {

                    final float screenWidth = mSurfaceView.getRootView().getWidth();
                    final float screenHeight = mSurfaceView.getRootView().getHeight();
                    ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

                    // Scale factors from the base coordinate space to the screen
                    float scaleX = screenWidth / baseW;
                    float scaleY = screenHeight / baseH;

                    // Example: base 1280x720 on a 1920x1080 window gives a scale of 1.5, so x=100
                    // becomes 150 and w=640 becomes 960.
                    float windowX = scaleX * x;
                    float windowY = scaleY * y;
                    float realWidth = scaleX * w;
                    float realHeight = scaleY * h;

                    // Scale window to new sizes
                    mSurfaceView.setX(windowX);
                    mSurfaceView.setY(windowY);
                    // Sizes are truncated to whole pixels; base sizes must be positive, which
                    // resizeVideoWindowInt checks before calling here.
                    params.width = (int) realWidth;
                    params.height = (int) realHeight;
                    mSurfaceView.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Inner, non-static holder for one resize request, so each instance is bound to its
     * BaseMediaPlayer.
     */
    public class WindowMode {
        public AspectRatio ratio;
        public int x;
        public int y;

        public int w;
        public int h;

        public int baseW;
        public int baseH;

        public WindowMode(AspectRatio ratio, int x, int y, int w, int h, int baseW, int baseH) {
            this.ratio = ratio;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.baseW = baseW;
            this.baseH = baseH;
        }
    }
}

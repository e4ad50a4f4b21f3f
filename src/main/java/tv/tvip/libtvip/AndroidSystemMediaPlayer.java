/*
 * Adapts android.media.MediaPlayer to IAndroidMediaPlayer. playUrl installs the prepared, error
 * and completion listeners, sets the data source with HTTP headers and prepares asynchronously.
 * The listeners then report state through setNewState, which records it in mLastPlayerState.
 * Position queries, pause and seek read that inherited field, so MediaPlayer is only asked for
 * positions or commands in states where media is loaded. mIsInitialized records whether a data
 * source was set, and stop and release check it before stopping the player.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;

import java.util.HashMap;

import tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState;

public class AndroidSystemMediaPlayer extends BaseMediaPlayer {
    private static final String TAG = "AndroidSystemPlayer";
    /**
     * Created once in the constructor; stop() resets it for reuse, while release() frees it.
     */
    public MediaPlayer mMediaPlayer;
    /**
     * Set by playUrl once prepareAsync has been issued and cleared by stop() and release(), which
     * call MediaPlayer.stop() only while it is true.
     */
    public boolean mIsInitialized = false;

    public AndroidSystemMediaPlayer(Context context) {
        super(context);
        mMediaPlayer = new MediaPlayer();
    }

    /**
     * Reads the live position only in Playing or Paused; any other state, including while
     * preparation is still running, and any thrown exception give 0.
     */
    @Override
    public long getCurrentPosition() {
        try {
            // Make sure we return some "good" as a position
            if (mLastPlayerState == STBPlayerState.STBPlayerState_ePlaying ||
                    mLastPlayerState == STBPlayerState.STBPlayerState_ePaused) {
                return mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Duration is also available in MetaReady, which is reported just before playback starts;
     * every other state and any exception give -2, the same "unknown" value JavaMediaPlayer
     * returns when no player exists.
     */
    @Override
    public long getMaxPosition() {
        try {
            if (mLastPlayerState == STBPlayerState.STBPlayerState_ePlaying ||
                    mLastPlayerState == STBPlayerState.STBPlayerState_ePaused ||
                    mLastPlayerState == STBPlayerState.STBPlayerState_eMetaReady
            ) {
                return mMediaPlayer.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    @Override
    public long getMinPosition() {
        try {
            // The lower bound is a fixed 0 whenever getMaxPosition would return a real duration,
            // otherwise -2, so both bounds are valid together.
            if (mLastPlayerState == STBPlayerState.STBPlayerState_ePlaying ||
                    mLastPlayerState == STBPlayerState.STBPlayerState_ePaused ||
                    mLastPlayerState == STBPlayerState.STBPlayerState_eMetaReady
            ) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    @Override
    public void pause(boolean pause) {
        // Outside Playing/Paused the call is logged and ignored, with no state change reported.
        if (mLastPlayerState != STBPlayerState.STBPlayerState_ePlaying && mLastPlayerState != STBPlayerState.STBPlayerState_ePaused) {
            Log.e(TAG, "Paused/resumed on incorrect state");
            return; // player not ready
        }
        if (pause) {
            mMediaPlayer.pause();
        } else {
            mMediaPlayer.start();
        }

        // The new state is reported only after the MediaPlayer call has returned without throwing.
        setNewState(pause ? STBPlayerState.STBPlayerState_ePaused : STBPlayerState.STBPlayerState_ePlaying);
    }

    @Override
    public void playUrl(String url, Options options) {
        try {
            // Runs when prepareAsync completes; it reports MetaReady, starts playback and then
            // reports Playing, so two state changes arrive back to back.
            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    setNewState(STBPlayerState.STBPlayerState_eMetaReady);
                    mMediaPlayer.start();
                    setNewState(STBPlayerState.STBPlayerState_ePlaying);
                }
            });

            mMediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "Setting player state: mediaplayer error");
                    setNewState(STBPlayerState.STBPlayerState_eError);
                    keepScreenOn(false);
                    // Returning false tells MediaPlayer the error was not handled, so it also
                    // calls the completion listener and EofReached is reported after Error.
                    return false;
                }
            });

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setNewState(STBPlayerState.STBPlayerState_eEofReached);
                }
            });
            Log.i(TAG, "Starting URL: " + url);
            // The caller's Options object is modified here: its header map is created if missing
            // and keeps the User-Agent entry afterwards, overwritten on each play.
            if (options.httpHeaders == null) {
                options.httpHeaders = new HashMap<>();
            }
            options.httpHeaders.put("User-Agent", options.httpUserAgent);
            mMediaPlayer.setDataSource(mContext, Uri.parse(url), options.httpHeaders);

            // prepareAsync returns at once, so mIsInitialized and the screen-on flag are set
            // before the media is ready.
            mMediaPlayer.prepareAsync();
            mIsInitialized = true;
            keepScreenOn(true);
        } catch (Exception e) {
            e.printStackTrace();
            setNewState(STBPlayerState.STBPlayerState_eError);
        }
        return;
    }

    @Override
    public void release() {
        // MediaPlayer.stop() is only valid once a data source was set, hence the guard; release()
        // itself is always called.
        if (mIsInitialized) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        mIsInitialized = false;
    }

    @Override
    public void seek(long position) {
        if (mLastPlayerState != STBPlayerState.STBPlayerState_ePlaying && mLastPlayerState != STBPlayerState.STBPlayerState_ePaused) {
            Log.e(TAG, "Seek on incorrect state");
            return; // player not ready
        }
        // MediaPlayer.seekTo takes an int of milliseconds, so the value is narrowed; a seek
        // reports no state change.
        mMediaPlayer.seekTo((int) position);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // The surface is handed to MediaPlayer before the base class stores the view that
        // keepScreenOn and resizing use.
        mMediaPlayer.setSurface(surfaceView.getHolder().getSurface());
        super.setSurfaceView(surfaceView);
    }

    @Override
    public void stop(boolean closeSession) {
        try {
            // reset() returns the player to its idle state so a later playUrl can set a new data
            // source; closeSession is not used here.
            if (mIsInitialized) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mIsInitialized = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stopped is reported even when nothing was playing or stopping threw.
        setNewState(STBPlayerState.STBPlayerState_eStopped);
        keepScreenOn(false);
        return;
    }

    @Override
    public void cachePositions() {
        // No need to cache, native player supports at-fly-updated values
    }

    @Override
    public long getCurrentWallclockPosition() {
        // This player offers no wall-clock position, so it always answers -2.
        return -2;
    }
}

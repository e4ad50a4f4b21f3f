/*
 * Adapts an ExoPlayer 2 SimpleExoPlayer to BaseMediaPlayer and maps the player's callbacks onto
 * STBPlayerState values. Almost all player work is posted to a main-looper Handler, so the player
 * is created, driven and released on one thread. playUrl releases any earlier player, builds a new
 * one with optional Widevine DRM, picks a DASH, SmoothStreaming, HLS or progressive source from
 * the URI, then prepares and starts it. Position getters return volatile snapshots that
 * cachePositions refreshes, and track choices go through DefaultTrackSelector overrides.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.tvip.libtvip.exo.TvipHlsExtractorFactory;

public class ExoPlayer2MediaPlayer extends BaseMediaPlayer {

    private static final String TAG = "Exo2MediaPlayer";
    /**
     * One meter shared by every instance: adaptive track selection reads its estimates, and only
     * data sources built with bandwidthMeter true feed it.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Handler on the main looper; posting through it puts all player work, including creation and
     * release, on one thread in queue order.
     */
    private Handler mainThreadHandler;
    private SimpleExoPlayer mPlayer;
    private final Object mMotherOfAllLocks;

    public FrameLayout mSubtitleLayout;
    public SurfaceView mSurface;

    public DefaultTrackSelector mTrackSelector = null;
    public ArrayList<String> mAudioLanguages = null;
    public ArrayList<String> mSubtitleLanguages = null;
    private Timeline.Period mPeriod = null;
    /**
     * Offset captured on the first position read of a live window; -1 means not yet captured, and
     * buildMediaSource restores it for each new source.
     */
    private long mPeriodAbsoluteCorrection = -1;
    /**
     * Written on the main thread by cachePositions and read from any thread by the getters, hence
     * volatile; -2 means unknown until the next snapshot.
     */
    private volatile long lastMinPosition = -2;
    private volatile long lastMaxPosition = -2;
    private volatile long lastCurrentPosition = -2;
    private volatile long lastWallclockPosition = -2;
    private TvipDrmConfig mDrmConfig = null;

    /**
     * DRM settings parsed from a pipe-separated string: the first token is the DRM type, then
     * key/value pairs of which only "server" and "level" are kept.
     */
    public class TvipDrmConfig {
        public String drmType = null;
        public String keyServer = null;
        public String level = null;

        /**
         * Example: "widevine|server|S|level|3" splits into five tokens, giving drmType "widevine",
         * keyServer "S" and level "3". An empty string throws. An even token count such as
         * "widevine|server" is logged but not rejected, which leaves keyServer null in that case.
         * String.split drops trailing empty tokens, so "widevine|server|" also yields two tokens.
         */
        public TvipDrmConfig(String params) throws TvipDrmConfigException {
            if (params.isEmpty()) {
                throw new TvipDrmConfigException();
            }
            String[] tokens = params.split("\\|");
            if (tokens.length % 2 == 0) {
                Log.e(TAG, "Incorrect DRM config params count: " + tokens.length);
            }
            drmType = tokens[0];
            if (tokens.length > 1) {
                // key/value pairs follow the DRM type; a dangling key is skipped
                for (int i = 1; i + 1 < tokens.length; i += 2) {
                    String key = tokens[i];
                    String val = tokens[i + 1];
                    if (key.equals("server")) {
                        keyServer = val;
                    } else if (key.equals("level")) {
                        level = val;
                    }
                }
            }
        }
    }

    /**
     * Thrown only for an empty parameter string; the private constructor means only the enclosing
     * class creates it.
     */
    public class TvipDrmConfigException extends Exception {
        private TvipDrmConfigException() {
        }
    }

    /**
     * Builds the HTTP factory for media and manifest requests on the shared OkHttp client with the
     * caller's user agent. With bandwidthMeter true, every transfer reports to BANDWIDTH_METER,
     * which drives adaptive bitrate choices.
     */
    private DataSource.Factory buildDataSourceFactory(IAndroidMediaPlayer.Options opts, boolean bandwidthMeter) {
        HttpDataSource.BaseFactory httpDataSourceFactory = new OkHttpDataSourceFactory(CustomHttpClient.getClient(), opts.httpUserAgent, /* listener= */ bandwidthMeter ? BANDWIDTH_METER : null);

        // Caller headers become default request properties, so they go on every request this
        // factory makes.
        if (opts.httpHeaders != null) {
            for (Map.Entry<String, String> entry : opts.httpHeaders.entrySet()) {
                httpDataSourceFactory.setDefaultRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Devices below API level 25 get one extra fixed header on every request.
        if (Build.VERSION.SDK_INT < 25) {
            httpDataSourceFactory.setDefaultRequestProperty("X-Tvip-Drm-Session", "legacy");
        }

        return httpDataSourceFactory;
    }

    /**
     * Uses Util.inferContentType, which looks at the URI path's extension (for example .mpd, .m3u8
     * or .ism), and builds the matching source. mediaDataSourceFactory loads media data. DASH and
     * SmoothStreaming manifests are fetched through a second factory built without the meter, so
     * manifest downloads do not change bitrate estimates.
     */
    private MediaSource buildMediaSource(Uri data, IAndroidMediaPlayer.Options opts, DataSource.Factory mediaDataSourceFactory, Handler handler, MediaSourceEventListener listener) {
        @C.ContentType int type = Util.inferContentType(data);
        // Resetting both here keeps a period offset from carrying over from the previous stream.
        mPeriod = null;
        mPeriodAbsoluteCorrection = -1;

        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_DASH: {
                Log.i(TAG, "DASH detected...");
                // A non-null mPeriod turns on getPeriodCorrection for the segmented formats;
                // progressive sources keep it null, so their correction is always 0.
                mPeriod = new Timeline.Period();
                DashMediaSource.Factory mediaSourceFactory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(opts, false));
                mediaSource = mediaSourceFactory.createMediaSource(data);
            }
            break;
            case C.TYPE_SS: {
                Log.i(TAG, "MSSS detected...");
                mPeriod = new Timeline.Period();
                SsMediaSource.Factory mediaSourceFactory = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(opts, false));
                mediaSource = mediaSourceFactory.createMediaSource(data);
            }
            break;
            case C.TYPE_HLS: {
                Log.i(TAG, "HLS detected...");
                mPeriod = new Timeline.Period();
                DefaultHlsDataSourceFactory dataSourceFactory = new DefaultHlsDataSourceFactory(mediaDataSourceFactory);
                // HLS segments are parsed through the library's own extractor factory rather than
                // the default one.
                HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                        .setExtractorFactory(new TvipHlsExtractorFactory());
                mediaSource = mediaSourceFactory.createMediaSource(data);
            }
            break;
            case C.TYPE_OTHER: {
                Log.i(TAG, "Demuxed format detected...");
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

                ExtractorMediaSource.Factory mediaSourceFactory = new ExtractorMediaSource.Factory(mediaDataSourceFactory).setExtractorsFactory(extractorsFactory);
                mediaSource = mediaSourceFactory.createMediaSource(data);
            }
            break;
            default:
                // Any other content type ends setup with an unchecked exception, which leaves the
                // posted runnable in playUrl.
                throw new IllegalStateException("Unsupported type: " + type);
        }
        // The listener is attached only when both handler and listener are given; playUrl passes
        // null for the listener.
        if (handler != null && listener != null) {
            mediaSource.addEventListener(handler, listener);
        }
        return mediaSource;
    }

    /**
     * Builds a new track selector and SimpleExoPlayer, overwriting mPlayer and mTrackSelector
     * without releasing them, which is why playUrl calls doRelease first. It reads mDrmConfig as
     * left by the last setDrmConfig call.
     */
    private void createExo2MediaPlayer(final IAndroidMediaPlayer.Options opts) {
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
        mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
        if (mDrmConfig != null) {
            try {
                UUID drmSchemeUuid;
                // Only the type "widevine" selects a DRM scheme; any other type leaves it null,
                // and the player is built with no DRM session manager.
                if (mDrmConfig.drmType.equals("widevine")) {
                    Log.i(TAG, "Initialize WV DRM with keyserver: " + mDrmConfig.keyServer);
                    drmSchemeUuid = C.WIDEVINE_UUID;
                } else {
                    drmSchemeUuid = null;
                }
                if (drmSchemeUuid != null) {
                    FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(drmSchemeUuid);
                    // Level "3" forces security level L3 on the MediaDrm instance; any other value
                    // keeps the device default.
                    if (mDrmConfig.level != null && mDrmConfig.level.equals("3")) {
                        mediaDrm.setPropertyString("securityLevel", "L3");
                    }
                    drmSessionManager = new DefaultDrmSessionManager<>(drmSchemeUuid, mediaDrm, createMediaDrmCallback(opts), null);
                }
            } catch (UnsupportedDrmException e) {
                // If the device cannot create the DRM scheme, the error is printed and the player
                // is built without a DRM session manager.
                e.printStackTrace();
            }
        }
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);
        mPlayer = ExoPlayerFactory.newSimpleInstance(mContext, renderersFactory, mTrackSelector, new DefaultLoadControl(), drmSessionManager);
        mPlayer.setVideoSurfaceView(mSurface);
        // Cues go to the first child of the subtitle layout, which setSubtitleTrack creates. Until
        // that child exists, or if no layout was set, the cast or call throws and the catch drops
        // those cues.
        mPlayer.addTextOutput(new TextOutput() {
            @Override
            public void onCues(List<Cue> cues) {
                try {
                    SubtitleView sView = (SubtitleView) mSubtitleLayout.getChildAt(0);
                    sView.setCues(cues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * License requests go to the configured key server over the shared OkHttp client with the same
     * caller headers as media requests, and they do not feed the bandwidth meter.
     */
    private HttpMediaDrmCallback createMediaDrmCallback(IAndroidMediaPlayer.Options opts) {
        OkHttpDataSourceFactory mediaDataSourceFactory = new OkHttpDataSourceFactory(CustomHttpClient.getClient(), opts.httpUserAgent);
        HttpMediaDrmCallback mediaDrmCallback = new HttpMediaDrmCallback(mDrmConfig.keyServer, mediaDataSourceFactory);

        if (opts.httpHeaders != null) {
            for (Map.Entry<String, String> entry : opts.httpHeaders.entrySet()) {
                mediaDrmCallback.setKeyRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return mediaDrmCallback;
    }

    /**
     * Returns the milliseconds added to raw player positions so that all reported positions share
     * one origin. It is the negated start of the current period relative to its window, or 0 for
     * progressive sources and empty timelines. For a dynamic window the first value is stored and
     * 0 returned, and later calls return the change since then. Example: a period start of -60000
     * stores 60000 and returns 0; once the window slides and the start is -64000, the call returns
     * 64000 - 60000 = 4000.
     */
    private long getPeriodCorrection() {
        long pc = 0;
        if (mPeriod != null) {
            Timeline curTimeline = mPlayer.getCurrentTimeline();
            if (!curTimeline.isEmpty()) {
                pc = -curTimeline.getPeriod(mPlayer.getCurrentPeriodIndex(), mPeriod).getPositionInWindowMs();
                if (mPlayer.isCurrentWindowDynamic()) {
                    // A stored value below zero counts as no capture yet; -1 is the value
                    // buildMediaSource resets it to.
                    if (mPeriodAbsoluteCorrection < 0) {
                        mPeriodAbsoluteCorrection = pc;
                        pc = 0;
                    } else {
                        pc -= mPeriodAbsoluteCorrection;
                    }
                }
            }
        }
        return pc;
    }

    /**
     * Sets every cached position back to -2, so the getters report unknown until the next
     * cachePositions snapshot.
     */
    private void resetPositions() {
        lastMinPosition = -2;
        lastMaxPosition = -2;
        lastCurrentPosition = -2;
        lastWallclockPosition = -2;
    }

    /**
     * Turns every audio renderer off and clears its overrides, then re-enables the first audio
     * renderer that has a group with index equal to groupIndex. It selects the first format of that
     * group, because the format loop returns at k = 0. If no group matches, for example when
     * groupIndex is negative, all audio renderers stay disabled.
     */
    private void setAudioTrack(int groupIndex) {
        try {
            MappingTrackSelector.MappedTrackInfo info = mTrackSelector.getCurrentMappedTrackInfo();
            if (info != null) {

                // Parameters are read again for each renderer, so the disables add up instead of
                // each setParameters call replacing the previous one.
                for (int i = 0; i < info.getRendererCount(); i++) {
                    if (info.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                        //disable-clear override track
                        DefaultTrackSelector.Parameters p = mTrackSelector.getParameters();
                        DefaultTrackSelector.ParametersBuilder pb = p.buildUpon();
                        pb.setRendererDisabled(i, true);
                        pb.clearSelectionOverrides(i);
                        mTrackSelector.setParameters(pb);
                    }
                }

                for (int i = 0; i < info.getRendererCount(); i++) {
                    if (info.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                        TrackGroupArray g = info.getTrackGroups(i);
                        for (int j = 0; j < g.length; j++) {
                            TrackGroup t = g.get(j);
                            for (int k = 0; k < t.length; k++) {
                                // groupIndex counts groups inside one audio renderer, not across
                                // renderers. A group with no formats can never be chosen, because
                                // the inner loop does not run for it.
                                if (groupIndex == j) {
                                    setAudioTrack(i, j, k);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null selector after release, is logged rather than thrown.
            Log.e(TAG, "setAudioTrack failed" + e);
        }
    }

    /**
     * Runs the same two passes as setAudioTrack for text renderers: all are disabled and cleared,
     * then the first text renderer that owns group groupIndex gets format 0 of that group. A
     * non-matching index such as -1 therefore turns subtitles off.
     */
    private void setSubtitleTrack(int groupIndex) {
        try {
            MappingTrackSelector.MappedTrackInfo info = mTrackSelector.getCurrentMappedTrackInfo();
            if (info != null) {

                for (int i = 0; i < info.getRendererCount(); i++) {
                    if (info.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        //disable-clear override track
                        DefaultTrackSelector.Parameters p = mTrackSelector.getParameters();
                        DefaultTrackSelector.ParametersBuilder pb = p.buildUpon();
                        pb.setRendererDisabled(i, true);
                        pb.clearSelectionOverrides(i);
                        mTrackSelector.setParameters(pb);
                    }
                }

                for (int i = 0; i < info.getRendererCount(); i++) {
                    if (info.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        TrackGroupArray g = info.getTrackGroups(i);
                        for (int j = 0; j < g.length; j++) {
                            TrackGroup t = g.get(j);
                            for (int k = 0; k < t.length; k++) {
                                if (groupIndex == j) {
                                    setSubtitleTrack(i, j, k);
                                    // The SubtitleView is created on the main thread and only when
                                    // the layout is empty, so repeated selections reuse one view,
                                    // which onCues then draws into.
                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mSubtitleLayout.getChildCount() == 0) {
                                                View subView = new SubtitleView(mSubtitleLayout.getContext(), null);
                                                subView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                                mSubtitleLayout.addView(subView);
                                                // Bottom padding is 80 divided by the display
                                                // density, rounded; at density 2.0 that is 40
                                                // pixels.
                                                subView.setPadding(0, 0, 0, Math.round(80 / mContext.getResources().getDisplayMetrics().density));
                                            }
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setSubtitleTrack failed" + e);
        }
    }

    /**
     * The handler is bound to the main looper whatever thread builds this object.
     */
    public ExoPlayer2MediaPlayer(Context context) {
        super(context);

        mainThreadHandler = new Handler(Looper.getMainLooper());
        mMotherOfAllLocks = new Object();
    }

    /**
     * Stores the layout at once but posts the clearing and showing so view changes happen on the
     * main thread. Removing the old children means the next subtitle selection creates a new
     * SubtitleView.
     */
    @Override
    public void setSubtitleLayout(FrameLayout subtitleLayout) {
        mSubtitleLayout = subtitleLayout;
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mSubtitleLayout.removeAllViews();
                mSubtitleLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Updates a running player directly; otherwise createExo2MediaPlayer attaches mSurface when
     * playUrl runs.
     */
    @Override
    public void setSurfaceView(SurfaceView surface) {
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setVideoSurfaceView(mSurface);
        }
        super.setSurfaceView(surface);
    }

    /**
     * Reads positions on the main thread, where the player lives, and stores them in volatile
     * fields so the getters can be called from any thread. Until the posted task runs, readers see
     * the previous snapshot or -2.
     */
    @Override
    public void cachePositions() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                lastCurrentPosition = getCurrentPositionImpl();
                lastMinPosition = getMinPositionImpl();
                lastMaxPosition = getMaxPositionImpl();
                lastWallclockPosition = getCurrentWallclockPositionImpl();
            }
        });
    }

    /**
     * Returns the last snapshot from cachePositions, not a live query.
     */
    @Override
    public long getCurrentPosition() {
        return lastCurrentPosition;
    }

    /**
     * Player position plus getPeriodCorrection, in milliseconds. Outside the playing and paused
     * states, or on any exception, it yields 0 rather than the -2 the other Impl methods use.
     */
    public long getCurrentPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
                return mPlayer.getCurrentPosition() + getPeriodCorrection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public long getCurrentWallclockPosition() {
        return lastWallclockPosition;
    }

    /**
     * Absolute time in seconds: the start time of window 0 in milliseconds plus the player
     * position, divided by 1000. Example: windowStartTimeMs 5000000 and position 2500 give 5002500
     * / 1000 = 5002. It gives -2 while the timeline is empty, outside the four listed states, or
     * on any exception.
     */
    public long getCurrentWallclockPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePreparing) {
                Timeline curTimeline = mPlayer.getCurrentTimeline();
                if (!curTimeline.isEmpty()) {
                    Timeline.Window w = curTimeline.getWindow(0, new Timeline.Window());
                    return (w.windowStartTimeMs + mPlayer.getCurrentPosition()) / 1000;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    @Override
    public long getMaxPosition() {
        return lastMaxPosition;
    }

    /**
     * Duration plus the period correction, so the upper bound shares the current position's
     * origin. It is available from MetaReady and Preparing on; otherwise it is -2.
     */
    public long getMaxPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePreparing) {
                return mPlayer.getDuration() + getPeriodCorrection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    @Override
    public long getMinPosition() {
        return lastMinPosition;
    }

    /**
     * The lower bound is the correction itself, raw position 0 moved to the shared origin; in the
     * getPeriodCorrection example it rises from 0 to 4000 as the live window slides.
     */
    public long getMinPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePreparing) {
                return getPeriodCorrection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Null or empty input clears the DRM config and returns false. The TvipDrmConfig constructor
     * throws only for an empty string, so any other input is stored and returns true. The config
     * is read only when playUrl builds the next player, so it does not change a running stream.
     */
    @Override
    public boolean setDrmConfig(String params) {
        boolean rc = false;
        if (params != null && !params.isEmpty()) {
            try {
                mDrmConfig = new TvipDrmConfig(params);
                rc = true;
            } catch (TvipDrmConfigException e) {
                //just return
            }
        } else {
            mDrmConfig = null;
        }
        return rc;
    }

    /**
     * The index goes straight through as a group index within the audio renderer.
     */
    @Override
    public void setAudioTrackIndex(int audioTrackIndex) {
        setAudioTrack(audioTrackIndex);
    }

    /**
     * A positive index is taken to count the audio languages first, so their count is subtracted.
     * Example: with three audio languages, index 4 becomes group 1, while index 2 becomes -1,
     * which matches no group and turns subtitles off. Zero and negative indexes pass unchanged.
     */
    @Override
    public void setSubtitleTrackIndex(int subtitleTrackIndex) {
        if (subtitleTrackIndex > 0 && mAudioLanguages != null && mAudioLanguages.size() > 0) {
            subtitleTrackIndex -= mAudioLanguages.size();
        }
        setSubtitleTrack(subtitleTrackIndex);
    }

    /**
     * Stops and releases the player and drops the selector and track lists. It runs on the main
     * thread because release, stop and playUrl reach it through the handler. With no player it
     * only clears the lists.
     */
    public void doRelease() {
        if (mPlayer != null) {
            // stop(false) halts playback without resetting the player, and release then frees its
            // resources.
            mPlayer.stop(false);
            mPlayer.release();
            mPlayer = null;
        }
        mTrackSelector = null;
        mAudioLanguages = null;
        mSubtitleLanguages = null;
        mAudioTracks = null;
        mSubtitleTracks = null;
    }

    /**
     * Posted so the release happens on the player's thread after any work already queued, such as
     * a pending playUrl.
     */
    @Override
    public void release() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                doRelease();
            }
        });
    }

    /**
     * Returns at once, and the setup runs later on the main thread in queue order, so a stop or
     * playUrl posted after it acts on this player. The old player is released before the new one
     * is built, and the state goes to ReadingMeta before prepare.
     */
    @Override
    public void playUrl(final String url, final IAndroidMediaPlayer.Options opts) {
        Log.i(TAG, "Playing URL: " + url);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing cached positions first keeps getters from showing the previous stream's
                // values.
                resetPositions();
                doRelease();
                createExo2MediaPlayer(opts);
                // Media data goes through a factory that reports to the bandwidth meter; source
                // events are not observed because the listener is null.
                MediaSource mediaSource = buildMediaSource(Uri.parse(url), opts, buildDataSourceFactory(opts, true), mainThreadHandler, null);
                mPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {
                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        Log.v(TAG, "Listener-onLoadingChanged...isLoading:" + isLoading);
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        Log.v(TAG, "Listener-onPlaybackParametersChanged...");
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException e) {
                        // Any playback error moves to the error state and lets the screen sleep;
                        // the player itself is not released here.
                        Log.e(TAG, "Setting player state: exoplayer error");
                        setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eError);
                        keepScreenOn(false);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        Log.v(TAG, "Setting player new exoplayer state " + playbackState);
                        // Two switches run in order on each callback. Example: when READY arrives
                        // in MetaReady, the first moves to Preparing and the second at once to
                        // Playing or Paused, so Preparing is passed within one call. BUFFERING
                        // only moves MetaReady to Preparing, and ENDED maps to EofReached.
                        switch (playbackState) {
                            case ExoPlayer.STATE_READY:
                            case ExoPlayer.STATE_BUFFERING:
                                if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady) {
                                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePreparing);
                                }
                                break;
                        }
                        switch (playbackState) {
                            case ExoPlayer.STATE_READY:
                                if (playWhenReady) {
                                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying);
                                } else {
                                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused);
                                }
                                break;
                            case ExoPlayer.STATE_ENDED:
                                setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eEofReached);
                                break;
                        }
                    }

                    @Override
                    public void onPositionDiscontinuity(int i) {
                        Log.v(TAG, "Listener-onPositionDiscontinuity...");
                    }

                    @Override
                    public void onRepeatModeChanged(int i) {
                        Log.v(TAG, "Listener-onRepeatModeChanged...");
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean b) {

                    }

                    @Override
                    public void onSeekProcessed() {
                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, Object o, int i) {
                    }

                    // Collects a language for each format across all groups: audio/ MIME types
                    // fill the audio list and text/ types the subtitle list, and formats without a
                    // language are skipped. A list is replaced only when the new one is non-empty,
                    // so a report with no languages keeps the old lists.
                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        ArrayList<String> audioTracks = new ArrayList<String>();
                        ArrayList<String> subTracks = new ArrayList<String>();
                        Log.v(TAG, "Listener-onTracksChanged...");
                        for (int i = 0; i < trackGroups.length; ++i) {
                            TrackGroup tgroup = trackGroups.get(i);
                            if (tgroup != null) {
                                for (int k = 0; k < tgroup.length; ++k) {
                                    Format fmt = tgroup.getFormat(k);
                                    if (fmt.sampleMimeType.startsWith("audio/") && fmt.language != null) {
                                        audioTracks.add(fmt.language);
                                    } else if (fmt.sampleMimeType.startsWith("text/") && fmt.language != null) {
                                        subTracks.add(fmt.language);
                                    }
                                }
                            }
                        }
                        if (audioTracks.size() > 0) {
                            mAudioLanguages = audioTracks;
                            mAudioTracks = audioTracks.toArray(new String[0]);
                        }
                        if (subTracks.size() > 0) {
                            mSubtitleLanguages = subTracks;
                            mSubtitleTracks = subTracks.toArray(new String[0]);
                        }
                        // Only a report that arrives in ReadingMeta moves the state to MetaReady;
                        // reports in other states leave it alone.
                        if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eReadingMeta) {
                            setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady);
                        }
                    }
                });
                mPlayer.addVideoListener(new VideoListener() {
                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                        // Display aspect is width times pixel ratio over height; for example
                        // 720x576 with pixel ratio 16/15 gives 768 / 576 ≈ 1.333. A zero size
                        // falls back to the default ratio before the window is resized.
                        if (width > 0 && height > 0) {
                            mLastVideoAspectRatio = width * pixelWidthHeightRatio / height;
                        } else {
                            mLastVideoAspectRatio = DEFAULT_VIDEO_ASPECT_RATIO;
                        }
                        Log.i(TAG, "Video: " + String.valueOf(width) + "x" + String.valueOf(height) + " PAR: " + String.valueOf(pixelWidthHeightRatio) + "SAR: " + String.valueOf(mLastVideoAspectRatio));
                        resizeVideoWindowInt();
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                    }

                    @Override
                    public void onSurfaceSizeChanged(int width, int height) {
                    }
                });
                // Set after the listeners are attached and before prepare, so onTracksChanged
                // finds the ReadingMeta state it advances from.
                setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eReadingMeta);
                // Only logs video format changes, size changes and dropped frames.
                mPlayer.addVideoDebugListener(new VideoRendererEventListener() {

                    @Override
                    public void onVideoEnabled(DecoderCounters counters) {

                    }

                    @Override
                    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

                    }

                    @Override
                    public void onVideoInputFormatChanged(Format format) {
                        if (format != null) {
                            Log.i(TAG, "[VD] Video format changed: " + format.width + "x" + format.height);
                        }
                    }

                    @Override
                    public void onDroppedFrames(int count, long elapsedMs) {
                        Log.e(TAG, "[VD] Frames dropped: " + count);
                    }

                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                        Log.i(TAG, "[VD] Video size changed: " + width + "x" + height);
                    }

                    @Override
                    public void onRenderedFirstFrame(Surface surface) {

                    }

                    @Override
                    public void onVideoDisabled(DecoderCounters counters) {

                    }
                });
                // The screen stays on from here until stop or a player error turns it off.
                keepScreenOn(true);
                if (mPlayer == null) {
                    return;
                }
                // With playWhenReady true, playback starts as soon as the player reaches READY.
                mPlayer.prepare(mediaSource);
                mPlayer.setPlayWhenReady(true);
            }
        });
    }

    /**
     * Allowed only while playing or paused; the target is a millisecond position in the current
     * window.
     */
    @Override
    public void seek(final long msec) {
        if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer == null) {
                        return;
                    }
                    mPlayer.seekTo(mPlayer.getCurrentWindowIndex(), msec);
                }
            });
        } else {
            Log.e(TAG, "Seek on incorrect state");
        }
        // Cached positions are cleared even when the seek is refused, so getters report -2 until
        // the next cachePositions.
        resetPositions();
    }

    /**
     * The state changes at once on the calling thread while the player change is posted; requests
     * outside playing or paused are only logged.
     */
    @Override
    public void pause(final boolean pause) {
        if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
            setNewState(pause ? STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused : STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer == null) {
                        return;
                    }
                    mPlayer.setPlayWhenReady(!pause);
                }
            });
        } else {
            Log.e(TAG, "Paused/resumed on incorrect state");
        }
    }

    /**
     * State, screen and cached positions change at once on the calling thread, while the release
     * is posted to the main thread. If no player exists when that task runs, the surface is left
     * as it is.
     */
    @Override
    public void stop(final boolean keepLastFrame) {
        setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eStopped);
        keepScreenOn(false);
        resetPositions();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                doRelease();
                if (!keepLastFrame) {
                    // toggling the surface format clears the last rendered frame
                    mSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
                    mSurface.getHolder().setFormat(PixelFormat.OPAQUE);
                }
            }
        });
    }

    /**
     * Re-enables one audio renderer and pins it to a single track in place of any adaptive choice.
     * Example: (1, 2, 0) turns renderer 1 back on and selects format 0 of its group 2. A null
     * mapping, as before any tracks are known, leaves the parameters unchanged.
     */
    private void setAudioTrack(int rendererIndex, int groupIndex, int trackIndex) {
        try {
            MappingTrackSelector.MappedTrackInfo info = mTrackSelector.getCurrentMappedTrackInfo();
            if (info != null) {
                DefaultTrackSelector.Parameters p = mTrackSelector.getParameters();
                DefaultTrackSelector.ParametersBuilder pb = p.buildUpon();
                pb.setRendererDisabled(rendererIndex, false);
                pb.clearSelectionOverrides(rendererIndex);
                pb.setSelectionOverride(rendererIndex, info.getTrackGroups(rendererIndex), new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex));
                mTrackSelector.setParameters(pb);
            }
        } catch (Exception e) {
            Log.e(TAG, "setAudioTrack failed" + e);
        }
    }

    /**
     * Does the same for a text renderer: it is enabled, old overrides are cleared and the given
     * group and track are pinned, so cues reach the TextOutput set up in createExo2MediaPlayer.
     */
    private void setSubtitleTrack(int rendererIndex, int groupIndex, int trackIndex) {
        try {
            MappingTrackSelector.MappedTrackInfo info = mTrackSelector.getCurrentMappedTrackInfo();
            if (info != null) {
                DefaultTrackSelector.Parameters p = mTrackSelector.getParameters();
                DefaultTrackSelector.ParametersBuilder pb = p.buildUpon();
                pb.setRendererDisabled(rendererIndex, false);
                pb.clearSelectionOverrides(rendererIndex);
                pb.setSelectionOverride(rendererIndex, info.getTrackGroups(rendererIndex), new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex));
                mTrackSelector.setParameters(pb);
            }
        } catch (Exception e) {
            Log.e(TAG, "setSubtitleTrack failed" + e);
        }
    }
}

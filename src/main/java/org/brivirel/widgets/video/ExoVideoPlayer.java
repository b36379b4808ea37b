/*
 * Wraps a SimpleExoPlayer behind the AbstractVideoPlayer contract. On start or resume,
 * preparePlayer builds the player once a URI and a surface texture exist, then picks a DASH, HLS
 * or progressive source from the URI and prepares it. ExoPlayer callbacks then turn playback
 * states, size changes and errors into the base class's integer states, buffering flags and error
 * reports. The player, track selector and contentType are shared state. play and pause dereference
 * the player directly, so preparePlayer must have created it first.
 */
package org.brivirel.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoVideoPlayer
        extends AbstractVideoPlayer
        implements Player.EventListener, SimpleExoPlayer.VideoListener {
    /**
     * Static, so all instances share one bandwidth estimate: media segment loads feed it and each
     * adaptive track selection factory reads it.
     */
    private static final DefaultBandwidthMeter bandwidthMeter =
            new DefaultBandwidthMeter();
    private final DataSource.Factory mediaDataSourceFactory;
    private final DataSource.Factory manifestDataSourceFactory;
    /**
     * Null until preparePlayer first runs and again after release; isReady and the getters test
     * it.
     */
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private MediaSource mediaSource = null;
    /**
     * Reused holder for period lookups, allocated on the first getCurrentPosition call that sees a
     * non-empty timeline, so repeated polling creates no new objects.
     */
    private Timeline.Period period = null;
    /**
     * Set by buildMediaSource; starting as TYPE_OTHER makes isProgressive true before any source
     * exists.
     */
    private int contentType = C.TYPE_OTHER;

    public ExoVideoPlayer(@NonNull Context context) {
        super(context);
        // Manifests are fetched without a bandwidth meter. Media segments feed the shared meter
        // below, which adaptive track selection reads.
        manifestDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "default"));
        mediaDataSourceFactory =
                new DefaultDataSourceFactory(context,
                        Util.getUserAgent(context, "default"),
                        bandwidthMeter);
    }

    @Override
    public int getDuration() {
        int duration = -1;
        // For DASH or HLS content the result stays -1 even when ExoPlayer knows the duration; the
        // long value is narrowed to int.
        if (isReady() && isProgressive()) {
            duration = (int) player.getDuration();
        }
        return duration;
    }

    private boolean isProgressive() {
        return contentType == C.TYPE_OTHER;
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (isReady()) {
            long position = player.getCurrentPosition();
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                if (period == null) {
                    period = new Timeline.Period();
                }
                // Makes the result relative to the current period rather than the window: a window
                // position of 12000 ms with the period starting 2000 ms into the window returns
                // 10000.
                position -= timeline.getPeriod(player.getCurrentPeriodIndex(), period)
                        .getPositionInWindowMs();
            }
            currentPosition = (int) position;
        }
        return currentPosition;
    }

    @Override
    public void seekTo(int msec) {
        // The call is ignored unless both backward and forward seeking are allowed.
        if (canSeekBackward() && canSeekForward()) {
            if (isReady()) {
                player.seekTo(msec);
                // Clears any stored target so that nothing remains pending after an immediate
                // seek.
                seekWhenPrepared = 0;
            } else {
                // Remember the position until the player is ready
                seekWhenPrepared = msec;
            }
        }
    }

    @Override
    public int getBufferedPercentage() {
        return player != null ? player.getBufferedPercentage() : 0;
    }

    @Override
    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }

    @Override
    public boolean isReady() {
        // Combining a live player with the base readiness keeps the guarded getters from touching
        // a released player.
        return player != null && super.isReady();
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    protected void onStart() {
        // onStart and onResume both end here; an existing player is reused, but a new media source
        // is built and prepared on each call.
        preparePlayer();
    }

    @Override
    protected void onResume() {
        preparePlayer();
    }

    @Override
    protected void play() {
        // State 5 is the value onPlayerStateChanged sets on STATE_ENDED, so play after the end
        // restarts from position zero.
        if (isReady() && (getState() == 5)) {
            player.seekTo(0L);
        }
        player.setPlayWhenReady(true);
    }

    @Override
    protected void pause() {
        // Only the player is dereferenced here; like play, this needs preparePlayer to have run.
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        release(true);
    }

    @Override
    public void release(boolean resetState) {
        // Repeated calls do nothing once the player is null. The base release runs first, then the
        // player is stopped, released and dropped, so a later preparePlayer builds a fresh one.
        if (player != null) {
            super.release(resetState);
            player.stop();
            player.release();
            player = null;
        }
    }

    private void preparePlayer() {
        // Without a URI or a surface texture it returns silently and leaves any existing player
        // untouched.
        if (videoUri == null || textureView == null || textureView.getSurfaceTexture() == null) {
            return;
        }
        // The track selector, player, listeners and surface are set up only on the first call
        // after creation or release.
        boolean initPlayer = player == null;
        if (initPlayer) {
            @SuppressWarnings("rawtypes")
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context),
                    trackSelector);
            player.setVideoListener(this);
            player.addListener(this);
            player.setVideoSurface(new Surface(textureView.getSurfaceTexture()));
        }
        mediaSource = buildMediaSource(videoUri, null, null);
        player.prepare(mediaSource);
        // State 1 is what onPlayerStateChanged looks for to move to state 2 on the first
        // STATE_READY.
        setState(1);
    }

    private MediaSource buildMediaSource(Uri uri,
            @SuppressWarnings("SameParameterValue") Handler handler,
            @SuppressWarnings("SameParameterValue") @Nullable
                    MediaSourceEventListener listener) {
        // Util.inferContentType decides from the URI: an .mpd path gives DASH, .m3u8 gives HLS,
        // and an .ism path gives TYPE_SS, which reaches the default branch and throws out of
        // preparePlayer.
        contentType = Util.inferContentType(uri);
        switch (contentType) {
            case C.TYPE_DASH:
                // The manifest is loaded through the unmetered factory and the chunks through the
                // metered one.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        manifestDataSourceFactory).createMediaSource(uri, handler, listener);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(
                        mediaDataSourceFactory)
                        .createMediaSource(uri, handler, listener);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(
                        mediaDataSourceFactory)
                        .createMediaSource(uri, handler, listener);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    private boolean isInState(int state) {
        return getState() == state;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        // Only width and height are passed on; the rotation and pixel ratio are dropped.
        setVideoSize(width, height);
    }

    @Override
    public void onRenderedFirstFrame() {
        onFirstFrameRendered();
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
            TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                // An error state of -1 set by onPlayerError survives the player going idle
                // afterwards.
                if (getState() != -1) {
                    setState(0);
                }
                break;
            case Player.STATE_BUFFERING:
                // The buffered percentage is reported before the buffering flag is raised.
                updateBufferedPercentage(player.getBufferedPercentage());
                setBuffering(true);
                break;
            case Player.STATE_READY:
                // Only the move from 1 to 2 is made, so a READY that follows a seek or rebuffer
                // does not signal preparation again.
                if (isInState(1)) {
                    setState(2);
                }
                // While paused, a READY leaves the buffering flag as it was; it is cleared only
                // when playback is requested.
                if (playWhenReady) {
                    setBuffering(false);
                }
                break;
            case Player.STATE_ENDED:
                setState(5);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        setState(-1);
        // A null error is reported with type -1, and the second argument to onError is -1 in every
        // case.
        int errorType = -1;
        if (error != null) {
            errorType = error.type;
        }
        onError(errorType, -1);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }
}

/*
 * Plays a channel's stream in a fragment. The channel id comes in the arguments, and onCreate
 * builds a data source factory and sets up a process-wide cookie manager. onViewCreated wires the
 * player view, restores or resets the start state, then asks the API for the stream URL. The API
 * callback in getChannelUrl builds the SimpleExoPlayer, attaches it to the view and prepares a
 * progressive source from that URL. onPause or onStop, chosen by SDK level, releases the player,
 * and renderer failures get user-facing messages from the inner error provider.
 */
package ru.torsanex.mobile.fragment

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.util.DebugTextViewHelper
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.Util

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.utils.BundleIds

@Deprecated(message = "Not used")
class ExoPlayerFragment : SundukFragment() {
    val DRM_SCHEME_EXTRA = "drm_scheme"
    val DRM_LICENSE_URL_EXTRA = "drm_license_url"
    val DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties"
    val DRM_MULTI_SESSION_EXTRA = "drm_multi_session"

    val PREFER_EXTENSION_DECODERS_EXTRA = "prefer_extension_decoders"
    val URL = "ExoPlayerActivity:Url"
    val LAUNCH_MODE_EXTRA = "ExoPlayerActivity:Mode"
    /**
     * Can be changed only inside the class; it seeds LAUNCH_MODE below, so it must stay declared
     * above that field.
     */
    var LAUNCH_MODE_REALTIME = 0
        private set
    val LAUNCH_MODE_ARCHIVE = 1
    val FILM_ID = "ExoPlayerActivity:film"

    val EXTENSION_EXTRA = "extension"
    val OVERLAY_TAG = "overlay"

    val ACTION_VIEW_LIST = "com.google.android.exoplayer.demo.action.VIEW_LIST";
    val URI_LIST_EXTRA = "uri_list"
    val EXTENSION_LIST_EXTRA = "extension_list"
    val AD_TAG_URI_EXTRA = "ad_tag_uri"
    val ABR_ALGORITHM_EXTRA = "abr_algorithm"
    val ABR_ALGORITHM_DEFAULT = "default"
    val ABR_ALGORITHM_RANDOM = "random"
    val SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode"
    val SPHERICAL_STEREO_MODE_MONO = "mono"
    val SPHERICAL_STEREO_MODE_TOP_BOTTOM = "top_bottom"
    val SPHERICAL_STEREO_MODE_LEFT_RIGHT = "left_right"

    // Saved instance state keys.
    private val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
    /**
     * Read back in onViewCreated when a saved bundle is present.
     */
    private val KEY_WINDOW = "window"
    private val KEY_POSITION = "position"
    private val KEY_AUTO_PLAY = "auto_play"

    private var LAUNCH_MODE = LAUNCH_MODE_REALTIME

    /**
     * Built in onCreate with no bandwidth meter; getChannelUrl builds a local factory of its own,
     * which shadows this field.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * Created only in getChannelUrl's API callback, then released and cleared by releasePlayer, so
     * it is null before the URL arrives and after pause or stop.
     */
    private var player: SimpleExoPlayer? = null
    private var mediaSource: MediaSource? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    private var debugViewHelper: DebugTextViewHelper? = null
    private var lastSeenTrackGroupArray: TrackGroupArray? = null

    /**
     * Start state is reset by clearStartPosition or restored from the saved bundle; getChannelUrl
     * applies startAutoPlay as playWhenReady.
     */
    private var startAutoPlay: Boolean = false
    private var startWindow: Int = 0
    private var startPosition: Long = 0

    private var adsLoader: AdsLoader? = null
    private var loadedAdTagUri: Uri? = null

    private var debugRootView: LinearLayout? = null
    private var debugTextView: TextView? = null
    private var mediaDrm: FrameworkMediaDrm? = null
    private var mUrl: String? = null
    private var mLlChannel: LinearLayout? = null
    private var mTvLog: TextView? = null
    private var mTvNums: TextView? = null
    private var mPreferences: SharedPreferences? = null
    /**
     * One meter per fragment instance; the Boolean buildDataSourceFactory overload passes it on
     * only when asked to measure bandwidth.
     */
    private val BANDWIDTH_METER = DefaultBandwidthMeter()

    internal var currentChannelPosFromList: Int = 0

    private var mError: String? = null

    private var mCurrentChannelId: String? = null
    private var mCurrentT: String? = null
    private var mCurrentTime: String? = null

    private var mActionHide: Runnable? = null

    private var tmpSavePass: Boolean? = null
    private var tmpTs: String? = null
    private var mFromFav: Boolean? = null

    private var mTmpChannelId: String? = null

    private var slowConnectionShowTime: Long = 0

    lateinit var channelId: String

    private val MESSAGE_TEXT_CHANGED = 100
    private val DEFAULT_AUTOCOMPLETE_DELAY = 3000
    private val mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY
    private val DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid"

    public override fun onPause() {
        super.onPause()
        // Up to API 23 the player is released here; from API 24 a paused fragment can still be
        // visible in multi-window mode, so release waits for onStop.
        if (Util.SDK_INT <= 23) {
            if (getView()!!.findViewById<PlayerView>(R.id.playerView) != null) {
                getView()!!.findViewById<PlayerView>(R.id.playerView).onPause()
            }
            releasePlayer()
        }
    }

    public override fun onStop() {
        super.onStop()
        // Mirrors onPause with the opposite SDK test, so for any SDK level exactly one of the two
        // methods releases the player.
        if (Util.SDK_INT > 23) {
            if (getView()!!.findViewById<PlayerView>(R.id.playerView) != null) {
                getView()!!.findViewById<PlayerView>(R.id.playerView).onPause()
            }
            releasePlayer()
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key yields an empty channel id, which getChannelUrl then sends to the API as
        // it is.
        channelId = arguments?.getString(BundleIds.CHANNEL_ID, "")!!
        // requireContext works here because onCreate runs after the fragment is attached.
        dataSourceFactory = buildDataSourceFactory(false)

        // CookieHandler's default is process-wide; a manager already installed there is reused,
        // so the manager is installed only when the default is not a CookieManager yet.
        if (CookieHandler.getDefault() !== DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Error texts shown by the player view come from PlayerErrorMessageProvider.
        getView()!!.findViewById<PlayerView>(R.id.playerView)
            .setErrorMessageProvider(PlayerErrorMessageProvider())
        getView()!!.findViewById<PlayerView>(R.id.playerView).requestFocus()
        getView()!!.findViewById<PlayerView>(R.id.playerView)
            .setControllerVisibilityListener(object :
                PlayerControlView.VisibilityListener {
                override fun onVisibilityChange(i: Int) {
                    // Records the controller's latest visibility value, such as View.VISIBLE or
                    // View.GONE.
                    controlsVisibility = i
                }
            })

        // With a saved bundle, the earlier track parameters, autoplay flag, window and position
        // come back; otherwise fresh defaults are built and the start position is cleared, so a
        // first launch autoplays.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            startWindow = savedInstanceState.getInt(KEY_WINDOW)
            startPosition = savedInstanceState.getLong(KEY_POSITION)
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            clearStartPosition()
        }

        // Runs last because the API callback reads startAutoPlay, which the branch above has just
        // set.
        getChannelUrl()
    }

    override fun getLayoutId(): Int {
            return R.layout.fragment_exo_player
        }

    private fun buildDataSourceFactory(useBandwidthMeter: Boolean): DataSource.Factory {
        // false, as onCreate passes, gives a null meter, so no bandwidth is measured; true shares
        // BANDWIDTH_METER.
        return buildDataSourceFactory(if (useBandwidthMeter) BANDWIDTH_METER else null)
    }

    fun buildDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter?): DataSource.Factory {
        // The HTTP factory gets the same meter, so the wrapping default factory and its network
        // reads report to one meter or to none.
        return DefaultDataSourceFactory(requireContext(), bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    fun buildHttpDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter?): HttpDataSource.Factory {
        // "TorsaNex" is sent as the User-Agent on every HTTP request from this factory.
        return DefaultHttpDataSourceFactory("TorsaNex", bandwidthMeter)
    }

    /**
     * Calling it again does nothing because player is cleared after release; a released player is
     * never reused.
     */
    private fun releasePlayer() {
        if (player != null) {
            player?.release()
            player = null
        }
    }

    private fun clearStartPosition() {
        // INDEX_UNSET and TIME_UNSET mark that no window or position is stored, and autoplay is
        // switched back on.
        startAutoPlay = true
        startWindow = C.INDEX_UNSET
        startPosition = C.TIME_UNSET
    }

    /**
     * Latest value from the controller visibility listener; it starts as View.INVISIBLE.
     */
    private var controlsVisibility: Int = View.INVISIBLE

    /**
     * Reuses the process default when it is already a CookieManager, otherwise creates one; the
     * init block below must follow this line because Kotlin runs property initializers and init
     * blocks in source order.
     */
    private var DEFAULT_COOKIE_MANAGER: CookieManager? = CookieHandler.getDefault() as? CookieManager ?: CookieManager()

    init {
        // When the reused manager is the process default, this changes its policy for the whole
        // process: cookies are accepted only from the server that set them.
        DEFAULT_COOKIE_MANAGER!!.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }

    /**
     * Asks the API for the stream URL of channelId; on success creates the player on the player
     * view and prepares it with a progressive source built from that URL.
     */
    private fun getChannelUrl() {
        // The lambda gets the API response as it, and it.url is the stream address.
        handleApi(AppMain.networkService.getUrl(channelId, ""), {
            // This local factory shadows the field and sends a User-Agent built from the app name,
            // not the "TorsaNex" one.
            val dataSourceFactory =
                DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), getString(R.string.app_name)))

            // The URL is parsed as received, with no trimming.
            val trimmedUri = Uri.parse(it.url)

            // A progressive source reads the URL as one media file, not as an adaptive manifest.
            val mediaSource =
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(trimmedUri)

            // Each response that reaches this callback builds a new player; inside also, it is the
            // new player, not the response, and playWhenReady is set before prepare so playback
            // starts by itself once buffered when startAutoPlay is true.
            player = SimpleExoPlayer.Builder(requireContext()).build().also {
                it.playWhenReady = startAutoPlay
                getView()!!.findViewById<PlayerView>(R.id.playerView).player = it
            }
            player?.prepare(mediaSource)
        })
    }

    private inner class PlayerErrorMessageProvider : ErrorMessageProvider<ExoPlaybackException> {
        /**
         * Only renderer errors caused by a decoder initialization failure get a specific text;
         * every other error, for example a TYPE_SOURCE error, keeps toast_error_generic.
         */
        override fun getErrorMessage(e: ExoPlaybackException): Pair<Int, String> {
            var errorString = getString(R.string.toast_error_generic)
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                val cause = e.rendererException
                if (cause is MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    // A null codecInfo means no suitable decoder was found; a non-null one means
                    // a decoder was found but failed to start.
                    if (cause.codecInfo == null) {
                        // With no decoder found, a failed decoder query, a missing secure decoder
                        // and a plain missing decoder each get their own text, checked in that
                        // order.
                        if (cause.cause is MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.toast_error_decoders)
                        } else if (cause.secureDecoderRequired) {
                            errorString = getString(
                                R.string.toast_error_no_decoder_secure
                            )
                        } else {
                            errorString = getString(R.string.toast_error_no_decoder)
                        }
                    } else {
                        errorString = getString(R.string.toast_error_inst_decoder)
                    }
                }
            }
            // The Int element is always 0; only the string varies.
            return Pair.create(0, errorString)
        }
    }

    companion object {
        /**
         * Stores cid under BundleIds.CHANNEL_ID, the key onCreate reads into channelId.
         */
        fun getInstance(cid: String): ExoPlayerFragment {
            val args = Bundle()
            args.putString(BundleIds.CHANNEL_ID, cid)

            val frag = ExoPlayerFragment()
            frag.arguments = args

            return frag
        }
    }
}

package ru.torsanex.mobile.fragment

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import kotlinx.android.synthetic.main.fragment_exo.*
import ru.torsanex.mobile.R
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.fragment.channel.ChannelViewFragment
import ru.torsanex.mobile.utils.BundleIds

/**
 * Plays the url from its arguments, a local file path when isLocal is set. The fullscreen control
 * is reported to the parent fragment, or else to the activity, whichever implements
 * OnExoFragmentListener. A long press on it in a channel screen opens the fullscreen activity.
 */
class ExoFragment : SundukFragment() {

    private val url by lazy { arguments!!.getString(BundleIds.CHANNEL_URL) }
    private val isLocal by lazy { arguments!!.getBoolean(BundleIds.IS_LOCAL_VIDEO) }

    private var player: SimpleExoPlayer? = null
    private lateinit var playerView: PlayerView

    /**
     * The playback position in ms: read from the player while it exists, kept when it is released.
     */
    var startPosition: Long = 0L
        get() {
            player?.let { field = it.currentPosition }
            return field
        }

    override fun getLayoutId(): Int {
        return R.layout.fragment_exo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startPosition = arguments!!.getLong(BundleIds.EXO_POSITION)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playerView = pvPlayer
        ibFullscreen.setOnClickListener {
            (parentFragment as? OnExoFragmentListener ?: activity as? OnExoFragmentListener)?.onFullScreenClick()
        }
        // A long press opens the channel's player in the fullscreen activity, which hands back its position.
        ibFullscreen.setOnLongClickListener {
            (parentFragment as? ChannelViewFragment)?.onEnterFullScreen()
            parentFragment is ChannelViewFragment
        }

        val position = startPosition
        val uri = if (isLocal) Uri.fromFile(File(url!!)) else Uri.parse(url)
        val exoPlayer = SimpleExoPlayer.Builder(requireContext()).build()
        // Position 0 leaves the start to the player, so a live stream begins at its live edge.
        if (position > 0) exoPlayer.setMediaItem(MediaItem.fromUri(uri), position)
        else exoPlayer.setMediaItem(MediaItem.fromUri(uri))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        playerView.player = exoPlayer
        player = exoPlayer
    }

    override fun onStart() {
        super.onStart()
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        player?.playWhenReady = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.let {
            startPosition = it.currentPosition
            it.release()
        }
        player = null
        playerView.player = null
    }

    fun seekTo(ms: Long) {
        startPosition = ms
        player?.seekTo(ms)
    }

    fun getPlayerView(): PlayerView {
        return playerView
    }

    /**
     * Puts the player view back into this fragment's own layout after it was shown elsewhere.
     */
    fun addPlayerView(view: PlayerView?) {
        (requireView() as ViewGroup).addView(
            view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    interface OnExoFragmentListener {
        fun onFullScreenClick()
    }

    companion object {
        fun getInstance(url: String?, position: Long, isLocal: Boolean): ExoFragment {
            val args = Bundle()
            args.putString(BundleIds.CHANNEL_URL, url)
            args.putLong(BundleIds.EXO_POSITION, position)
            args.putBoolean(BundleIds.IS_LOCAL_VIDEO, isLocal)

            val fragment = ExoFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

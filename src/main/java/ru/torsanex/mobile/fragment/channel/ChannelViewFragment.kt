/*
 * Shows one TV channel: its name and logo, a day-by-day programme guide, an embedded player, and
 * downloads of archived programmes. The arguments bundle built by getInstance supplies the channel
 * fields. getEpg fills the guide adapter, and the adapter's row callbacks lead to archive playback
 * or download, while getChannelUrl starts the live stream. When the server answers "protected", a
 * ProtectCodeDialog is shown, and onCodeEntered retries the right request using the shared
 * archiveEpg and isDownload state. A Fetch listener registered in onStart and removed in onDestroy
 * refreshes rows as downloads change.
 */
package ru.torsanex.mobile.fragment.channel

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.exoplayer2.ui.PlayerView
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import java.util.LinkedHashMap
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_channel_view.*
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.ExoFullscreenActivity
import ru.torsanex.mobile.adapters.EpgAdapter
import ru.torsanex.mobile.adapters.items.EpgItem
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.db.downloads.channel.ChannelEntity
import ru.torsanex.mobile.fragment.ExoFragment
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.fragment.dialogs.ProtectCodeDialog
import ru.torsanex.mobile.interfaces.IHandleApi
import ru.torsanex.mobile.network.NetworkErrors
import ru.torsanex.mobile.network.fetch.AppFetchListener
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.network.image_loading.GlideImageHelper
import ru.torsanex.mobile.pojo.response.GetUrlResponse
import ru.torsanex.mobile.storage.LocalBooleanSettings
import ru.torsanex.mobile.storage.LocalListSettings
import ru.torsanex.mobile.storage.UserStore
import ru.torsanex.mobile.utils.BundleIds.Companion.CHANNEL_HAVE_ARCHIVE
import ru.torsanex.mobile.utils.BundleIds.Companion.CHANNEL_ID
import ru.torsanex.mobile.utils.BundleIds.Companion.CHANNEL_LOGO
import ru.torsanex.mobile.utils.BundleIds.Companion.CHANNEL_NAME
import ru.torsanex.mobile.utils.BundleIds.Companion.CHANNEL_PROTECTED
import ru.torsanex.mobile.utils.BundleIds.Companion.CHANNEL_URL
import ru.torsanex.mobile.utils.BundleIds.Companion.EXO_POSITION
import ru.torsanex.mobile.utils.BundleIds.Companion.IS_LOCAL_VIDEO
import ru.torsanex.mobile.utils.DateUtil

class ChannelViewFragment : SundukFragment(), ProtectCodeDialog.OnProtectCodeEnterListener,
	ExoFragment.OnExoFragmentListener {
	
	/**
	 * Must match the request code checked in onActivityResult, or the returned player position is
	 * ignored.
	 */
	private val REQUEST_CODE_EXO_POSTITION = 101
	/**
	 * Read lazily from the arguments set by getInstance, so the fragment must be created with
	 * arguments; a missing key yields an empty string.
	 */
	private val channelId by lazy { arguments!!.getString(CHANNEL_ID, "") }
	private val channelName by lazy { arguments!!.getString(CHANNEL_NAME, "") }
	private val channelLogo by lazy { arguments!!.getString(CHANNEL_LOGO, "") }
	private val haveArchive by lazy { arguments!!.getBoolean(CHANNEL_HAVE_ARCHIVE) }
	private val isProtected by lazy { arguments!!.getBoolean(CHANNEL_PROTECTED) }
	private var epgLayoutManager: LinearLayoutManager = LinearLayoutManager(context)
	private var epgAdapter: EpgAdapter? = null
	var exoFragment: ExoFragment? = null
	/**
	 * Programme chosen for archive playback or download. While non-null, onCodeEntered retries the
	 * archive path, and getEpg stops overwriting the current-programme header.
	 */
	var archiveEpg: EpgItem? = null
	/**
	 * Millisecond time of the last guide request; the date arrows move it by one day, so
	 * 86,400,000 ms per click.
	 */
	private var lastTimeRequest: Long = 0
	private var updateDownloadingListener: AppFetchListener? = null
	var glide: GlideImageHelper? = null
	/**
	 * Set when a download request was refused as protected, so the retry after code entry
	 * downloads instead of playing. startDownload clears it.
	 */
	var isDownload = false
	var currentUrl: String? = null
	/**
	 * True while the player view sits inside the fullscreen dialog held in the dialog field.
	 */
	var isFullscreen = false
	var dialog: AlertDialog? = null
	
	override fun getLayoutId(): Int {
		return R.layout.fragment_channel_view
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		glide = context?.let { GlideImageHelper(it) }
		// The three callbacks are archive playback, download, and a confirmation that deletes the
		// Fetch download by id. The listener's onDeleted then drops the matching database row.
		epgAdapter = EpgAdapter({ it, _ -> getChannelArchiveUrl(it) },
			{ epg, _ -> getChannelDownloadUrl(epg) },
			{ epg -> AlertDialog.Builder(activity, R.style.DialogAppTheme).setMessage(R.string.dialog_delete_video).setPositiveButton(android.R.string.yes) { _, _ ->
				epg.downloadId?.let { AppMain.fetch.delete(it) }
			}.setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.stat_sys_download).show() })
		// Keeps the screen on while this fragment exists; onDestroy clears the flag.
		activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		tvChannelName.text = channelName
		glide?.displayImageCircled(channelLogo, 0, ivChannelLogo!!)
		rvPrograms.layoutManager = epgLayoutManager
		rvPrograms.adapter = epgAdapter
		// The returned programme, if any, lets getChannelUrl look for a downloaded copy to offer
		// instead of the live stream.
		val epgItem = getEpg(System.currentTimeMillis())
		
		ibDateLeft.setOnClickListener { onDateLeftClick() }
		ibDateRight.setOnClickListener { onDateRightClick() }
		getChannelUrl(epg = epgItem)
	}
	
	override fun onStart() {
		super.onStart()
		// The listener of an earlier start is replaced, so only one stays registered.
		updateDownloadingListener?.let { AppMain.fetch.removeListener(it) }
		// Each download event redraws the row whose download id matches. On deletion the stored
		// channel row is also removed, so later plays no longer offer the local copy.
		updateDownloadingListener = object : AppFetchListener() {
			override fun onError(
				download: Download,
				error: com.tonyodev.fetch2.Error,
				throwable: Throwable?
			) {
				super.onError(download, error, throwable)
				epgAdapter?.updateItem(download.id)
			}
			
			override fun onDeleted(download: Download) {
				super.onDeleted(download)
				DownloadsDatabase.removeChannelByDownloadId(download.id)
				epgAdapter?.updateItem(download.id)
			}
			
			override fun onPaused(download: Download) {
				super.onPaused(download)
				epgAdapter?.updateItem(download.id)
			}
			
			override fun onProgress(
				download: Download,
				etaInMilliSeconds: Long,
				downloadedBytesPerSecond: Long
			) {
				epgAdapter?.updateItem(download.id)
			}
			
			override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
				epgAdapter?.updateItem(download.id)
			}
		}
		updateDownloadingListener?.let { AppMain.fetch.addListener(it) }
	}
	
	/**
	 * Stores the url for the fullscreen activity and replaces any earlier player with a new
	 * ExoFragment starting at position 0.
	 */
	internal fun addExoFragment(url: String) {
		currentUrl = url
		exoFragment = ExoFragment.getInstance(url, 0L, false)
		childFragmentManager.beginTransaction().replace(R.id.llExo, exoFragment!!).commit()
	}
	
	/**
	 * Looks for a stored download matching this channel and the programme's name, start, finish
	 * and date. If one exists, the user chooses between the local file and the online stream. The
	 * saved code is used only for a protected channel when no code was passed and
	 * NOT_ASK_PROTECT_CODE is set; otherwise the passed code, possibly null, is sent.
	 */
	private fun getChannelUrl(code: String? = null, epg: EpgItem? = null) {
		val foundedChannel =
			DownloadsDatabase.getAllChannels()?.firstOrNull { it.channelId == channelId && it.program == epg?.name && it.stime == epg?.start && it.etime == epg?.finish && it.programDate == DateUtil.getDate(epg?.date ?: 0) }
		if (foundedChannel != null) {
			val dialog = AlertDialog.Builder(context, R.style.DialogAppTheme).setTitle(R.string.dialog_have_downloaded_copy).setMessage(R.string.dialog_play_downloaded_or_online).setPositiveButton(R.string.dialog_play_downloaded) { _, _ ->
				startActivity<ExoFullscreenActivity>(CHANNEL_URL to foundedChannel.fileUrl, IS_LOCAL_VIDEO to true)
			}.setNegativeButton(R.string.dialog_play_online) { _, _ ->
				val userCode =
					if (isProtected && code == null && LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value) UserStore.getInstance().getPcode() else code
				val format = LocalListSettings.TV_FORMAT.getSavedValue(requireContext())
				handleApi(AppMain.networkService.getUrl(channelId, format, userCode), this) {
					// The server asks for a code by returning the url "protected". Here archiveEpg
					// stays null, so the code dialog's retry comes back to getChannelUrl.
					if (it.url == "protected")
						ProtectCodeDialog.newInstance().show(childFragmentManager, "pcode")
					else {
						addExoFragment(it.url)
					}
				}
			}.setIcon(android.R.drawable.stat_sys_download).create()
			
			// Button colours are set in the show listener because an AlertDialog's buttons are
			// only available after it is shown.
			context?.let { c ->
				dialog.setOnShowListener {
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(c, R.color.black))
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(c, R.color.black))
				}
			}
			dialog.show()
		} else {
			val userCode =
				if (isProtected && code == null && LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value) UserStore.getInstance().getPcode() else code
			val format = LocalListSettings.TV_FORMAT.getSavedValue(requireContext())
			handleApi(AppMain.networkService.getUrl(channelId, format, userCode), this) {
				if (it.url == "protected")
					ProtectCodeDialog.newInstance().show(childFragmentManager, "pcode")
				else {
					addExoFragment(it.url)
				}
			}
		}
	}
	
	/**
	 * Uses its own error handler with no progress indicator. Server messages and timeout, network
	 * and unknown errors become snackbars, and not-authorized is ignored. isAdded guards against a
	 * detached fragment.
	 */
	private fun getChannelDownloadUrl(epg: EpgItem, code: String? = null) {
		handleApi(
			AppMain.networkService.vodDownloadUrl(channelId, epg.start, code),
			object : IHandleApi {
				override fun showServerError(message: String?) {
					showSnackbar(message!!)
				}
				
				override fun showErrorByCode(code: NetworkErrors) {
					if (!isAdded) return
					when (code) {
						NetworkErrors.TIMEOUT -> showSnackbar(R.string.error_timeout)
						NetworkErrors.NETWORK -> showSnackbar(R.string.error_network)
						NetworkErrors.UNKNOWN -> showSnackbar(R.string.error_unknown)
						NetworkErrors.NOT_AUTHORIZED -> {
						}
					}
				}
				
				override fun hideProgress() {
				}
				
				override fun showProgress() {
				}
				
			}) {
			// Remembers the programme and sets isDownload so that onCodeEntered goes through
			// getChannelArchiveUrl back into getChannelDownloadUrl with the code.
			if (it.url == "protected") {
				ProtectCodeDialog.newInstance().show(childFragmentManager, "pcode")
				archiveEpg = epg
				isDownload = true
			} else startDownload(it, epg)
		}
	}
	
	/**
	 * Same local-copy check as getChannelUrl, but for a concrete programme, using the archive
	 * format and the programme start. archiveEpg is set in each callback before the protection
	 * check, so a code retry targets this programme.
	 */
	private fun getChannelArchiveUrl(epg: EpgItem, code: String? = null) {
		val foundedChannel =
			DownloadsDatabase.getAllChannels()?.firstOrNull { it.channelId == channelId && it.program == epg.name && it.stime == epg.start && it.etime == epg.finish && it.programDate == DateUtil.getDate(epg.date) }
		if (foundedChannel != null) {
			val dialog = AlertDialog.Builder(context, R.style.DialogAppTheme).setTitle(R.string.dialog_have_downloaded_copy).setMessage(R.string.dialog_play_downloaded_or_online).setPositiveButton(R.string.dialog_play_downloaded) { _, _ ->
				startActivity<ExoFullscreenActivity>(CHANNEL_URL to foundedChannel.fileUrl, IS_LOCAL_VIDEO to true)
			}.setNegativeButton(R.string.dialog_play_online) { _, _ ->
				val userCode =
					if (isProtected && code == null && LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value) UserStore.getInstance().getPcode() else code
				val format = LocalListSettings.ARCHIVE_FORMAT.getSavedValue(requireContext())
				handleApi(AppMain.networkService.getUrl(channelId, epg.start, format, userCode), this) {
					archiveEpg = epg
					if (it.url == "protected")
						ProtectCodeDialog.newInstance().show(childFragmentManager, "pcode")
					else {
						addExoFragment(it.url)
						updateCurrentEpgInfo(epg)
					}
				}
			}.setIcon(android.R.drawable.stat_sys_download).create()
			
			context?.let { c ->
				dialog.setOnShowListener {
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(c, R.color.black))
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(c, R.color.black))
				}
			}
			dialog.show()
		} else {
			val userCode =
				if (isProtected && code == null && LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value) UserStore.getInstance().getPcode() else code
			val format = LocalListSettings.ARCHIVE_FORMAT.getSavedValue(requireContext())
			// Reached on the retry after a download was refused as protected. The code found above
			// is passed on so the download request includes it.
			if (isDownload) {
				getChannelDownloadUrl(epg, userCode)
			} else {
				handleApi(AppMain.networkService.getUrl(channelId, epg.start, format, userCode), this) {
					archiveEpg = epg
					if (it.url == "protected")
						ProtectCodeDialog.newInstance().show(childFragmentManager, "pcode")
					else {
						addExoFragment(it.url)
						updateCurrentEpgInfo(epg)
					}
				}
			}
		}
	}
	
	/**
	 * Saves the file in the app's files directory under a random int and the server time, e.g. 42
	 * and 1000 give ".../42:1000.mp4". The request id is stored on the programme so listener
	 * events can find its row. On successful enqueue, a database row links the download to the
	 * programme so later plays can offer the local copy.
	 */
	private fun startDownload(
		getUrlResponse: GetUrlResponse,
		epg: EpgItem
	) {
		val url = getUrlResponse.url
		val file =
			"${(context?.filesDir?.path)}/" + Random().nextInt() + ":" + getUrlResponse.servertime + ".mp4"
		val request = Request(url, file)
		request.priority = Priority.HIGH
		request.networkType = NetworkType.ALL
		val extras = LinkedHashMap<String, String>()
		// Extra read under notification_title, carrying the programme name for the download's
		// notification.
		extras["notification_title"] = epg.name
		request.extras = Extras(extras)
		Log.d("Fetch", "Start: ${request.id}")
		epg.downloadId = request.id
		AppMain.fetch.enqueue(request,
			Func<Request> { s: Request ->
				Log.d("Fetch", "Success: ${s.id}")
				DownloadsDatabase.insertChannel(
					ChannelEntity(
						downloadId = s.id,
						channelId = channelId,
						channelName = channelName,
						channelIcon = channelLogo,
						program = epg.name,
						programDate = DateUtil.getDate(epg.date),
						stime = epg.start,
						etime = epg.finish,
						fileUrl = file
					)
				)
			},
			Func<com.tonyodev.fetch2.Error> { e: com.tonyodev.fetch2.Error ->
				Log.e("Fetch", "Error ${e.throwable?.toString()}")
				// The row is redrawn, so the button leaves its waiting state.
				epgAdapter?.updateItem(epg)
			}
		)
		// Cleared straight after enqueueing, whatever the enqueue outcome, so the next code retry
		// plays instead of downloading.
		isDownload = false
	}
	
	/**
	 * Hands the current url and player position to the fullscreen activity; the position it
	 * returns is applied in onActivityResult.
	 */
	internal fun onEnterFullScreen() {
		startActivityForResult<ExoFullscreenActivity>(
			REQUEST_CODE_EXO_POSTITION,
			CHANNEL_URL to currentUrl,
			EXO_POSITION to exoFragment?.startPosition
		)
		
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == REQUEST_CODE_EXO_POSTITION) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra yields 0 and is skipped by the positive check, so playback stays
				// where it was.
				val position = data?.getLongExtra(EXO_POSITION, 0)
				if (position != null) {
					if (position > 0) exoFragment?.seekTo(position)
				}
			}
		}
	}
	
	/**
	 * Unregisters the download listener so events no longer reach this fragment, and clears the
	 * keep-screen-on flag.
	 */
	override fun onDestroy() {
		super.onDestroy()
		updateDownloadingListener?.let { AppMain.fetch.removeListener(it) }
		activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}
	
	private fun onDateRightClick() {
		getEpg(lastTimeRequest + TimeUnit.DAYS.toMillis(1))
	}
	
	private fun onDateLeftClick() {
		getEpg(lastTimeRequest - TimeUnit.DAYS.toMillis(1))
	}
	
	/**
	 * Records the time and requests that day's guide. The returned item is the last mapped
	 * programme only if the response callback has run before getEpg returns; otherwise it is null.
	 */
	private fun getEpg(time: Long): EpgItem? {
		var selectedEpgItem: EpgItem? = null
		lastTimeRequest = time
		val date = DateUtil.getEpgRequestTime(time)
		var currentSelection = -1
		handleApi(AppMain.networkService.getEpgList(channelId, date), this) {
			val epgList = it.epg.mapIndexed { index, epg ->
				if (epg.ut_start * 1000 < System.currentTimeMillis() && epg.ut_stop * 1000 > System.currentTimeMillis()) {
					currentSelection = index
				}
				EpgItem(epg, haveArchive, channelName, channelId, time).also { item ->
					selectedEpgItem = item
				}
			}
			updateRvView(epgList, currentSelection)
			// The header follows the live programme only while no archive programme has been
			// chosen.
			if (currentSelection >= 0 && archiveEpg == null) {
				updateCurrentEpgInfo(epgList[currentSelection])
			}
		}
		// Runs at once, independent of the response, so the date labels change even if the request
		// fails.
		updateDate(time)
		return selectedEpgItem
	}
	
	private fun updateDate(time: Long) {
		tvEpgDate.text = DateUtil.getEpgDate(time)
		tvEpgDay.text = DateUtil.getEpgDay(time)
	}
	
	internal fun updateCurrentEpgInfo(epgItem: EpgItem?) {
		if (epgItem == null) return
		tvEpgCurrentName.text = epgItem.name
		tvEpgCurrentTimeStart.text = DateUtil.getEpgTime(epgItem.start * 1000)
		tvEpgCurrentTimeFinish.text = DateUtil.getEpgTime(epgItem.finish * 1000)
		// Percentage played, e.g. start 1000 s and finish 4600 s give 3,600,000 ms. At now =
		// 2,800,000 ms, 1,800,000 ms has played, giving 50.
		val epgDuration = (epgItem.finish - epgItem.start) * 1000
		val epgPlayed = System.currentTimeMillis() - epgItem.start * 1000
		val current = epgPlayed * 100 / epgDuration
		pbCurrentEpg.progress = current.toInt()
		pbCurrentEpg.visibility = View.GONE
	}
	
	/**
	 * Selects and scrolls to the current programme, or to the top when there is none. The
	 * not-found view is shown only for an empty list.
	 */
	private fun updateRvView(list: List<EpgItem>, currentSelection: Int) {
		epgAdapter?.submitList(list)
		if (currentSelection >= 0) {
			epgAdapter?.setSelection(currentSelection)
			(rvPrograms.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
				currentSelection,
				0
			)
		} else {
			(rvPrograms.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
		}
		tvNotFound.text = resources.getString(R.string.text_no_epg)
		rvNotFound.visibility = if (list.isNotEmpty()) View.GONE else View.VISIBLE
	}
	
	/**
	 * Saves the entered code, then retries archive playback or download if a programme is pending,
	 * else the live stream.
	 */
	override fun onCodeEntered(code: String) {
		UserStore.getInstance().setPcode(code)
		if (archiveEpg != null)
			getChannelArchiveUrl(archiveEpg!!, code)
		else getChannelUrl(code)
	}
	
	/**
	 * Toggles fullscreen by moving the PlayerView out of its parent into a fullscreen dialog with
	 * hidden navigation. The dismiss listener, attached in both branches, returns the view to the
	 * ExoFragment and clears isFullscreen.
	 */
	override fun onFullScreenClick() {
		if (isFullscreen) {
			dialog?.dismiss()
		} else {
			val f = childFragmentManager.findFragmentById(R.id.llExo) as ExoFragment
			val v = f.getPlayerView()
			(v.parent as ViewGroup).removeView(v)
			dialog = AlertDialog.Builder(context, R.style.DialogFullscreen).setView(v).show()
			isFullscreen = true
			dialog?.window?.decorView?.systemUiVisibility =
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
			dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
		}
		dialog?.setOnDismissListener {
			val vi = dialog?.findViewById<PlayerView>(R.id.pvPlayer)
			val f = childFragmentManager.findFragmentById(R.id.llExo) as ExoFragment
			(vi?.parent as ViewGroup).removeView(vi)
			f.addPlayerView(vi)
			isFullscreen = false
		}
	}
	
	/**
	 * Builds a popup menu with one item per string and no click handling.
	 */
	private fun popup(list: Array<String>, view: View) {
		val popupWindow = PopupMenu(context, view)
		list.forEach { popupWindow.menu.add(it) }
		
		popupWindow.show()
	}
	
	companion object {
		/**
		 * The keys written here are the ones the lazy fields read back, so both sides must use the
		 * same BundleIds constants.
		 */
		fun getInstance(
			cid: String,
			cname: String,
			clogo: String,
			haveArchive: Boolean,
			isProtected: Boolean
		): ChannelViewFragment {
			val args = Bundle()
			args.putString(CHANNEL_ID, cid)
			args.putString(CHANNEL_NAME, cname)
			args.putString(CHANNEL_LOGO, clogo)
			args.putBoolean(CHANNEL_HAVE_ARCHIVE, haveArchive)
			args.putBoolean(CHANNEL_PROTECTED, isProtected)
			val fragment = ChannelViewFragment()
			fragment.arguments = args
			return fragment
		}
	}
}

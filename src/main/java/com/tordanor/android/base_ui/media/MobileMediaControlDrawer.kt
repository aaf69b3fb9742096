/*
 * Builds every control view in code when constructed and wires each click to the listener in init.
 * Two jobs run on a main-looper handler: a position loop that refreshes the seek bar each second
 * while playing, and a delayed hide of the controls. Screen state lives in one DrawerState object
 * that callers can read. The container only supplies the context, so the screen must place
 * getGlobalFrame itself. The gesture detector is only handed out, so taps work only if the screen
 * passes its touch events on.
 */
package com.tordanor.android.base_ui.media

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.android.gms.cast.MediaStatus
import com.tordanor.android.base_core.domain.bundles.PriceSettings
import com.tordanor.android.base_core.domain.media.MediaDataHolder
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_core.domain.udp.DeviceInfo
import com.tordanor.android.base_ui.R

/**
 * The controls drawn over a phone player: play/pause, previous/next, the seek bar with position and duration,
 * audio and subtitle choice, sound, full/small screen, favourite, the paid button, PiP, the cast device and
 * its state, the other devices to play on, and (for QA) the player's log and debug views. Each control calls
 * the ControlEventListener; the screen tells it the player's state, the tracks and the position source.
 * A tap on the video shows or hides the controls; while playing they hide by themselves after a while.
 */
class MobileMediaControlDrawer(
    container: ViewGroup,
    private val mediaDataHolder: MediaDataHolder,
    isQADebugEnabled: Boolean,
    udpButtonClickListener: View.OnClickListener,
) {
    private val context = container.context
    /**
     * Tied to the main looper, so the posted runnables, which all touch views, run on the UI
     * thread whichever thread posts them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The same object is returned by both state getters, so callers see later changes without
     * asking again.
     */
    private val state = DrawerState()
    private var controlEventListener: ControlEventListener? = null
    /**
     * Holds the last non-null map passed to changeMediaState. The track menus and the audio and
     * subtitle button visibility read it, and setDefaultValuesForSettings empties it.
     */
    private var tracksMap: Map<TrackType, List<Track>> = emptyMap()
    /**
     * Deduplicated by name in addDevice. The devices menu uses each device's index here as its
     * item id.
     */
    private val devices = mutableListOf<DeviceInfo>()
    private var featureMode = MediaControlFeatureMode.ON_DEMAND
    private var isSoundOn = true
    private var isHidingSwitchedOff = false
    /**
     * Kept so setupCastStatusName can show the name again whenever the cast status text changes.
     */
    private var castDeviceName = ""

    private val globalFrame = FrameLayout(context)
    val controllerFrame = ConstraintLayout(context)
    val backBtn = imageButton(R.drawable.ic_arrow_left)
    /**
     * Given an id because ConstraintSet places views by id. Nothing is added to it here.
     */
    val descriptionContainer = FrameLayout(context).apply { id = View.generateViewId() }

    private val playPauseBtn = imageButton(android.R.drawable.ic_media_play)
    private val prevBtn = imageButton(android.R.drawable.ic_media_previous)
    private val nextBtn = imageButton(android.R.drawable.ic_media_next)
    private val positionText = textView()
    private val durationText = textView()
    private val seekBar = SeekBar(context)
    private val soundBtn = imageButton(android.R.drawable.ic_lock_silent_mode_off)
    private val audioBtn = textButton(R.string.player_audio)
    private val subtitlesBtn = textButton(R.string.player_subtitles)
    private val screenBtn = imageButton(android.R.drawable.ic_menu_zoom)
    private val favoriteBtn = imageButton(android.R.drawable.btn_star_big_off)
    private val paidBtn = textButton(R.string.player_buy)
    private val pipBtn = textButton(R.string.player_pip)
    private val devicesBtn = textButton(R.string.player_devices)
    private val castText = textView()
    private val debugBox = CheckBox(context).apply { setText(R.string.player_debug) }
    private val qaLog = textView()

    private val hideControls = Runnable { controllerFrame.visibility = View.GONE }
    /**
     * Each run reads the current media condition and updates the bar and texts, then reposts
     * itself a second later. It keeps running, even while the condition is null, until cancelTimer
     * removes it.
     */
    private val positionTimer = object : Runnable {
        override fun run() {
            val condition = mediaDataHolder.getCurrentMediaCondition()
            if (condition != null) {
                setProgressBounds(condition.getCurrentPosition(), condition.getDuration())
                // The duration > 0 check keeps this from firing before a duration is known, when 0
                // >= 0. Once full, the listener is told on every tick: with duration 60000 and
                // position 60000, it is called once a second.
                if (featureMode == MediaControlFeatureMode.LIVE && condition.getDuration() > 0 && condition.getCurrentPosition() >= condition.getDuration()) {
                    controlEventListener?.onShowingLRewindTimeProgressIsFull()
                }
            }
            handler.postDelayed(this, POSITION_INTERVAL_MS)
        }
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true marks the down as handled. A view that returns the detector's result
        // keeps getting the rest of the gesture, so the tap can complete.
        override fun onDown(e: MotionEvent): Boolean = true

        // A confirmed single tap arrives only after the double-tap timeout, so a quick double tap
        // does not toggle the controls twice.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (controllerFrame.visibility == View.VISIBLE) hideControls.run() else showMediaControl()
            return true
        }
    })

    init {
        controllerFrame.setBackgroundColor(CONTROLS_BACKGROUND)
        val topBar = row(castText, devicesBtn, pipBtn, favoriteBtn)
        val centerBar = row(prevBtn, playPauseBtn, nextBtn)
        // row() adds the seek bar with LinearLayout params, which the cast below relies on. Width
        // 0 with weight 1 lets the bar take all the width the two time texts leave.
        val seekBarRow = row(positionText, seekBar, durationText)
        (seekBar.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        val bottomBar = row(soundBtn, audioBtn, subtitlesBtn, paidBtn, debugBox, screenBtn)
        val bottom = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            addView(seekBarRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(bottomBar)
        }
        // All five views get wrap-content params and are placed only by the ConstraintSet below.
        listOf(backBtn, descriptionContainer, topBar, centerBar, bottom).forEach {
            controllerFrame.addView(it, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // clone copies the children's current params so the connections are added to them, and
        // applyTo writes them back. The back button and the description are both pinned top-start,
        // so they overlap.
        ConstraintSet().apply {
            clone(controllerFrame)
            val parent = ConstraintSet.PARENT_ID
            connect(backBtn.id, ConstraintSet.TOP, parent, ConstraintSet.TOP)
            connect(backBtn.id, ConstraintSet.START, parent, ConstraintSet.START)
            connect(descriptionContainer.id, ConstraintSet.TOP, parent, ConstraintSet.TOP)
            connect(descriptionContainer.id, ConstraintSet.START, parent, ConstraintSet.START)
            connect(topBar.id, ConstraintSet.TOP, parent, ConstraintSet.TOP)
            connect(topBar.id, ConstraintSet.END, parent, ConstraintSet.END)
            centerHorizontally(centerBar.id, parent)
            centerVertically(centerBar.id, parent)
            connect(bottom.id, ConstraintSet.BOTTOM, parent, ConstraintSet.BOTTOM)
            connect(bottom.id, ConstraintSet.START, parent, ConstraintSet.START)
            connect(bottom.id, ConstraintSet.END, parent, ConstraintSet.END)
            // MATCH_CONSTRAINT makes the width span from the start to the end connection, the full
            // width, which gives the weighted seek bar room.
            constrainWidth(bottom.id, ConstraintSet.MATCH_CONSTRAINT)
            applyTo(controllerFrame)
        }
        globalFrame.addView(controllerFrame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The QA log is added to the global frame rather than the controller frame, so hiding the
        // controls leaves it in view.
        globalFrame.addView(qaLog, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        qaLog.visibility = if (isQADebugEnabled) View.VISIBLE else View.GONE
        debugBox.visibility = qaLog.visibility

        // The argument is true whenever the state is not PLAYING (IDLE or ENDED, for example),
        // meaning the tap should start playback.
        playPauseBtn.setOnClickListener { controlEventListener?.onPlayPause(state.getMediaControlsState() != MediaControlsState.PLAYING) }
        prevBtn.setOnClickListener {
            // In LIVE mode previous and next change the channel (down and up); in every other mode
            // they move between items.
            if (featureMode == MediaControlFeatureMode.LIVE) controlEventListener?.onChannelDown() else controlEventListener?.onPrevious()
        }
        nextBtn.setOnClickListener {
            if (featureMode == MediaControlFeatureMode.LIVE) controlEventListener?.onChannelUp() else controlEventListener?.onNext()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only drags update the text here; setProgressBounds sets the text itself when the
            // progress changes from code.
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) positionText.text = formatTime(progress.toLong())
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                // The position loop stops during a drag, so its ticks cannot move the thumb under
                // the finger.
                handler.removeCallbacks(positionTimer)
                controlEventListener?.onStartTrackingTouch()
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                // The bar's max is the duration in ms, so the progress at release is the target
                // position in ms. The loop restarts only when playing; otherwise it waits for a
                // PLAYING state.
                controlEventListener?.onUserSeekNavigationFinished(bar.progress.toLong())
                if (state.getMediaControlsState() == MediaControlsState.PLAYING) startTimer()
            }
        })
        // isSoundOn changes only through changeSoundMode, so the button asks the listener and the
        // icon waits for the screen to confirm.
        soundBtn.setOnClickListener { if (isSoundOn) controlEventListener?.onVolumeDisable() else controlEventListener?.onVolumeEnable() }
        audioBtn.setOnClickListener { showTrackMenu(audioBtn, TrackType.AUDIO) { controlEventListener?.onAudioTrackSelected(it) } }
        subtitlesBtn.setOnClickListener { showTrackMenu(subtitlesBtn, TrackType.TEXT) { controlEventListener?.onSubtitlesTrackSelected(it) } }
        // From full screen, both this button and back return to the small screen. From the normal
        // screen, back leaves the PiP activity.
        screenBtn.setOnClickListener { if (state.isNormalScreen()) controlEventListener?.onFullScreen() else controlEventListener?.onSmallScreen() }
        backBtn.setOnClickListener { if (state.isNormalScreen()) controlEventListener?.onLeavePipActivity() else controlEventListener?.onSmallScreen() }
        // The listener toggles the favourite and returns the new value, which the star then shows.
        favoriteBtn.setOnClickListener { controlEventListener?.let { setupFavoriteView(it.updateFavoriteState()) } }
        paidBtn.setOnClickListener { controlEventListener?.onPaidButtonClicked() }
        pipBtn.setOnClickListener { controlEventListener?.onEnterPipMode() }
        devicesBtn.setOnClickListener { view ->
            udpButtonClickListener.onClick(view)
            // The menu lists the devices known at the moment of the tap; devices added later
            // appear on the next tap.
            PopupMenu(context, view).apply {
                devices.forEachIndexed { index, device -> menu.add(0, index, index, device.getDeviceName()) }
                setOnMenuItemClickListener { controlEventListener?.onUdpDeviceSelected(devices[it.itemId]); true }
            }.show()
        }
        debugBox.setOnCheckedChangeListener { _, isChecked -> controlEventListener?.qaShowDebugViews(isChecked) }

        // Clears the tracks and sets IDLE, which also cancels both timers and, with no listener
        // yet, disables previous and next. Local playback hides the cast text, and the paid button
        // starts hidden.
        setDefaultValuesForSettings()
        changeMediaState(MediaControlsState.IDLE, null)
        changePlaybackState(PlaybackLocation.LOCAL)
        setupPaidBtn(isActive = false, priceSettings = null)
    }

    fun getGlobalFrame(): View = globalFrame

    fun setControlEventListener(listener: ControlEventListener) {
        controlEventListener = listener
        // isPrevEnabled and isNextEnabled are only asked here, in changeMediaState and in
        // showMediaControl.
        refreshPrevNext()
    }

    fun getControlEventListener(): ControlEventListener? = controlEventListener

    /**
     * Null while hiding is switched off, so taps cannot bring the controls back.
     */
    fun getGestureDetector(): GestureDetector? = if (isHidingSwitchedOff) null else gestureDetector

    fun getMediaDataHolder(): MediaDataHolder? = mediaDataHolder

    fun getCurrentState(): DrawerState = state

    fun getMediaControlDrawerState(): DrawerState = state

    fun getIsPrevItemEnabled(): Boolean = prevBtn.isEnabled

    fun getIsNextItemEnabled(): Boolean = nextBtn.isEnabled

    /**
     * Shows the player's new state; a non-null tracksMap replaces the tracks offered.
     */
    fun changeMediaState(state: MediaControlsState, tracksMap: HashMap<TrackType, MutableList<Track>>?) {
        // Set first, because refreshPrevNext, the play-pause handler and scheduleHiding read the
        // new state.
        this.state.controlsState = state
        if (tracksMap != null) this.tracksMap = tracksMap
        playPauseBtn.setImageResource(if (state == MediaControlsState.PLAYING) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        playPauseBtn.visibility = if (state == MediaControlsState.PAID_CONTENT) View.GONE else View.VISIBLE
        // Reads the stored map, so a null tracksMap keeps the buttons for the earlier tracks.
        audioBtn.visibility = if (this.tracksMap[TrackType.AUDIO].isNullOrEmpty()) View.GONE else View.VISIBLE
        subtitlesBtn.visibility = if (this.tracksMap[TrackType.TEXT].isNullOrEmpty()) View.GONE else View.VISIBLE
        refreshPrevNext()
        if (state == MediaControlsState.PLAYING) {
            startTimer()
            scheduleHiding()
        } else {
            // Any state but PLAYING stops the position loop and cancels a pending hide, so the
            // controls stay as they are.
            cancelTimer()
            handler.removeCallbacks(hideControls)
        }
    }

    fun showMediaControl() {
        if (isHidingSwitchedOff) return
        controllerFrame.visibility = View.VISIBLE
        refreshPrevNext()
        // Restarts the hide countdown, so each show gets the full delay; it is scheduled only
        // while playing.
        scheduleHiding()
    }

    /**
     * While switched off (in PiP), the controls stay hidden and taps on the video do not bring them.
     */
    fun switchControlHiding(switchOff: Boolean) {
        isHidingSwitchedOff = switchOff
        // Drops a pending hide, so a hide posted before the switch cannot fire after it.
        handler.removeCallbacks(hideControls)
        controllerFrame.visibility = if (switchOff) View.GONE else View.VISIBLE
    }

    fun changeSoundMode(isSoundOn: Boolean) {
        this.isSoundOn = isSoundOn
        soundBtn.setImageResource(if (isSoundOn) android.R.drawable.ic_lock_silent_mode_off else android.R.drawable.ic_lock_silent_mode)
    }

    fun changeScreenSizeMode(isNormalScreen: Boolean) {
        state.normalScreen = isNormalScreen
    }

    fun changeMediaControlFeatureMode(mode: MediaControlFeatureMode) {
        featureMode = mode
        // Only LIVE_EVENT disables seeking; LIVE and ON_DEMAND keep the bar.
        seekBar.isEnabled = mode != MediaControlFeatureMode.LIVE_EVENT
    }

    fun setProgressBounds(position: Long, duration: Long) {
        // Max is set before progress, because SeekBar clamps progress to its current max. With
        // position 65000 and duration 3600000, the texts read 1:05 and 60:00.
        seekBar.max = duration.toInt()
        seekBar.progress = position.toInt()
        positionText.text = formatTime(position)
        durationText.text = formatTime(duration)
    }

    fun setProgressBounds(position: Int, duration: Int) = setProgressBounds(position.toLong(), duration.toLong())

    fun progressesValueClear() = setProgressBounds(0L, 0L)

    fun cancelTimer() {
        handler.removeCallbacks(positionTimer)
    }

    fun setDefaultValuesForSettings() {
        tracksMap = emptyMap()
        audioBtn.visibility = View.GONE
        subtitlesBtn.visibility = View.GONE
    }

    fun setupPaidBtn(isActive: Boolean, priceSettings: PriceSettings?) {
        // Only isActive affects the view here.
        paidBtn.visibility = if (isActive) View.VISIBLE else View.GONE
    }

    fun setupFavoriteView(isFavorite: Boolean) {
        favoriteBtn.setImageResource(if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    fun setPipBtnVisibility(isVisible: Boolean) {
        pipBtn.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun updatePipControls() {
        controlEventListener?.updatePiPControls()
    }

    fun changePlaybackState(location: PlaybackLocation) {
        castText.visibility = if (location == PlaybackLocation.REMOTE) View.VISIBLE else View.GONE
    }

    fun setupCastDeviceName(deviceName: String) {
        castDeviceName = deviceName
        castText.text = context.getString(R.string.player_cast_connected, deviceName)
    }

    /**
     * Shows the cast receiver's player state (MediaStatus.PLAYER_STATE_*).
     */
    fun setupCastStatusName(playerState: Int?) {
        // Any other state, null included, shows the connected text. Every text is filled with the
        // name last given to setupCastDeviceName.
        val text = when (playerState) {
            MediaStatus.PLAYER_STATE_PLAYING -> R.string.player_cast_playing
            MediaStatus.PLAYER_STATE_PAUSED -> R.string.player_cast_paused
            MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.PLAYER_STATE_LOADING -> R.string.player_cast_loading
            else -> R.string.player_cast_connected
        }
        castText.text = context.getString(text, castDeviceName)
    }

    fun addDevice(deviceInfo: DeviceInfo) {
        // A device whose name is already listed is ignored, and the first one keeps its place.
        if (devices.none { it.getDeviceName() == deviceInfo.getDeviceName() }) devices.add(deviceInfo)
    }

    /**
     * Adds a line in the given colour to the QA log, when the QA log is shown.
     */
    fun qaLogText(text: String, color: Int) {
        // The log's visibility is fixed at construction, so with QA debug off no lines are kept.
        if (qaLog.visibility != View.VISIBLE) return
        val line = SpannableString(text + "\n")
        line.setSpan(ForegroundColorSpan(color), 0, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        qaLog.append(line)
    }

    private fun startTimer() {
        // Cancelled before posting, so a second start cannot run two self-reposting loops that
        // would tick twice a second.
        cancelTimer()
        handler.post(positionTimer)
    }

    private fun scheduleHiding() {
        handler.removeCallbacks(hideControls)
        if (state.getMediaControlsState() == MediaControlsState.PLAYING) handler.postDelayed(hideControls, HIDE_DELAY_MS)
    }

    private fun refreshPrevNext() {
        // With no listener set, both buttons are disabled.
        prevBtn.isEnabled = controlEventListener?.isPrevEnabled() ?: false
        nextBtn.isEnabled = controlEventListener?.isNextEnabled() ?: false
    }

    private fun showTrackMenu(anchor: View, type: TrackType, onSelected: (Track?) -> Unit) {
        val tracks = tracksMap[type].orEmpty()
        PopupMenu(context, anchor).apply {
            // Item ids are indexes into tracks. The subtitle menu adds an off item with id
            // tracks.size, which getOrNull turns into null: with two tracks, ids 0 and 1 pick a
            // track and id 2 passes null.
            tracks.forEachIndexed { index, track -> menu.add(0, index, index, track.getCaption()).isChecked = track.isSelected }
            if (type == TrackType.TEXT) menu.add(0, tracks.size, tracks.size, R.string.player_subtitles_off)
            setOnMenuItemClickListener { onSelected(tracks.getOrNull(it.itemId)); true }
        }.show()
    }

    private fun row(vararg views: View) = LinearLayout(context).apply {
        id = View.generateViewId()
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }

    private fun imageButton(icon: Int) = ImageButton(context).apply {
        // Image buttons get ids because the back button is placed by id. Text buttons and texts
        // need none, since they sit only inside rows.
        id = View.generateViewId()
        setImageResource(icon)
        setBackgroundColor(Color.TRANSPARENT)
    }

    private fun textButton(text: Int) = Button(context).apply { setText(text) }

    private fun textView() = TextView(context).apply { setTextColor(Color.WHITE) }

    private fun formatTime(millis: Long): String {
        // Millis are cut to whole seconds and minutes are not folded into hours: 3725000 shows as
        // 62:05.
        val seconds = millis / 1000
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * The player's state as the controls show it, and whether the screen is the normal (small) one.
     */
    class DrawerState {
        /**
         * The setters are internal, so only this module changes the state; others read it through
         * the getters.
         */
        internal var controlsState = MediaControlsState.IDLE
        internal var normalScreen = true

        fun getMediaControlsState(): MediaControlsState = controlsState

        fun isNormalScreen(): Boolean = normalScreen
    }

    /**
     * The drawer calls these from its controls. isPrevEnabled, isNextEnabled and
     * updateFavoriteState are queries whose answers it shows.
     */
    interface ControlEventListener {
        fun onChannelUp()
        fun onChannelDown()
        fun onNext()
        fun onPrevious()
        fun onPaidButtonClicked()
        fun onUserSeekNavigationFinished(progress: Long)
        fun onPlayPause(isOnPlayClick: Boolean)
        fun onAudioTrackSelected(track: Track?)
        fun onUdpDeviceSelected(device: DeviceInfo?)
        fun onSubtitlesTrackSelected(track: Track?)
        fun onShowingLRewindTimeProgressIsFull()
        fun isPrevEnabled(): Boolean
        fun isNextEnabled(): Boolean
        fun onVolumeDisable()
        fun onVolumeEnable()
        fun onFullScreen()
        fun onSmallScreen()
        fun onStartTrackingTouch()
        fun qaShowDebugViews(show: Boolean)
        fun updateFavoriteState(): Boolean
        fun onEnterPipMode()
        fun updatePiPControls()
        fun startOutsidePip()
        fun restartOutsidePip()
        fun onLeavePipActivity()
    }

    enum class MediaControlsState {
        STOPPED,
        IDLE,
        PLAYING,
        PREPARING,
        ERROR,
        ENDED,
        PAID_CONTENT,
    }

    enum class PlaybackLocation {
        LOCAL,
        REMOTE,
    }

    /**
     * LIVE turns previous and next into channel changes and enables the full-window check;
     * LIVE_EVENT disables seeking; ON_DEMAND is the starting mode.
     */
    enum class MediaControlFeatureMode {
        LIVE,
        ON_DEMAND,
        LIVE_EVENT,
    }

    private companion object {
        /**
         * The position is read once a second, and while playing the controls hide five seconds
         * after they were last shown.
         */
        const val POSITION_INTERVAL_MS = 1000L
        const val HIDE_DELAY_MS = 5000L
        const val CONTROLS_BACKGROUND = 0x66000000
    }
}

/*
 * A full-screen dialog that lists a player's audio and subtitle tracks. trackManager must be set
 * before the view is created. onViewCreated pauses playback and loads both track lists in a
 * coroutine. It builds a list for each non-empty type, hides empty ones, and sends each selection
 * back to trackManager. On dismiss, playback restarts only if it was playing when the dialog
 * opened, and on TV focus moves to the first populated list.
 */
package tv.accedo.one.playercontrols.one

import tv.accedo.one.app.R
import app.ui.binding.TrackSelectorBinding
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import app.util.applyLoadingSpinner
import app.util.getThemeColor
import app.util.getViewThemeColor
import app.util.isTvDevice as isTvUi
import tv.accedo.one.core.databinding.GlobalBindingContext

class TrackSelectorDialogFragment : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so the destroyed view hierarchy is not
     * held.
     */
    private var binding: TrackSelectorBinding? = null
    var trackManager: TrackManager? = null
    /**
     * Set in onViewCreated before pausing; onDismiss reads it to decide whether to restart the
     * player.
     */
    private var wasPlayingBeforeDismiss = false
    /**
     * Resolved once when the fragment is constructed, not for each view.
     */
    private var subtitlesTitle = GlobalBindingContext.translate("player.cc.subtitles", "Subtitles")
    private var audioTitle = GlobalBindingContext.translate("player.audio.audio", "Audio")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TrackSelectorBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (wasPlayingBeforeDismiss) {
            trackManager?.player?.start()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val themeColor = context.getThemeColor(R.color.colorBackground)
            val background = ColorDrawable(themeColor)
            // 230 of 255 is about 90% opacity, so what lies behind the dialog stays faintly
            // visible.
            background.alpha = 230
            setBackgroundDrawable(background)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // Without a trackManager, the spinner stays up and playback is not paused.
        val trackManager = trackManager ?: return

        binding.progressBar.apply {
            val color = ColorStateList.valueOf(getViewThemeColor(R.color.colorAccent))
            progressTintList = color
            secondaryProgressTintList = color
            indeterminateTintList = color
            applyLoadingSpinner()
        }
        isCancelable = true
        // Captured before pause(), because afterwards isPlaying would read false. A null player
        // counts as not playing.
        wasPlayingBeforeDismiss = trackManager.player?.isPlaying == true
        trackManager.player?.pause()

        lifecycleScope.launch {
            // Track types: 1 = audio, 3 = text
            val audioTracks = trackManager.getTracks(1)
            // The two lists load one after the other, inside the coroutine, while the spinner
            // shows.
            val subtitleTracks = trackManager.getTracks(3)

            if (audioTracks.isEmpty()) {
                binding.audioTitleView.visibility = View.GONE
                binding.audioRecyclerView.visibility = View.GONE
            } else {
                binding.audioTitleView.text = audioTitle
                // The currently selected track is passed to selectPosition as the initial
                // highlight.
                val selectedAudioIndex = trackManager.getSelectedTrack(1)
                binding.audioRecyclerView.apply {
                    layoutManager = LinearLayoutManager(this@TrackSelectorDialogFragment.context)
                    val adapter = TrackSelectionAdapter(requireContext(), audioTracks)
                    adapter.selectPosition(selectedAudioIndex)
                    // Scoped to the fragment's lifecycle. Each new position is mapped back to its
                    // track format, whose index is sent to trackManager as type 1.
                    adapter.selectedPosition.observe(this@TrackSelectorDialogFragment) { newValue ->
                        val currentTrack = adapter.getTrackFormat(newValue)
                        trackManager.selectTrack(1, currentTrack.index)
                    }
                    this.adapter = adapter
                }
            }

            if (subtitleTracks.isEmpty()) {
                binding.subtitlesTitleView.visibility = View.GONE
                binding.subtitleRecyclerView.visibility = View.GONE
            } else {
                binding.subtitlesTitleView.text = subtitlesTitle
                val selectedSubtitlesIndex = trackManager.getSelectedTrack(3)
                binding.subtitleRecyclerView.apply {
                    layoutManager = LinearLayoutManager(this@TrackSelectorDialogFragment.context)
                    // Mirrors the audio path, but with type 3.
                    val adapter = TrackSelectionAdapter(requireContext(), subtitleTracks)
                    adapter.selectPosition(selectedSubtitlesIndex)
                    adapter.selectedPosition.observe(this@TrackSelectorDialogFragment) { newValue ->
                        val currentTrack = adapter.getTrackFormat(newValue)
                        trackManager.selectTrack(3, currentTrack.index)
                    }
                    this.adapter = adapter
                }
            }

            if (requireContext().isTvUi) {
                // Posting waits for layout, so childCount reflects bound rows. The audio list is
                // preferred; when both lists are empty, nothing takes focus.
                view.post {
                    val accessibilityElement = when {
                        binding.audioRecyclerView.childCount != 0 -> binding.audioRecyclerView
                        binding.subtitleRecyclerView.childCount != 0 -> binding.subtitleRecyclerView
                        else -> return@post
                    }
                    accessibilityElement.requestFocus()
                }
            }

            // Hidden only after both sections have been set up or hidden.
            binding.progressBar.visibility = View.GONE
        }
    }

}

/*
 * Loads EPG channels off the main thread while a spinner shows, then routes to a channel screen or
 * an overview screen, or shows an off-air message. onViewCreated starts loading in the view
 * lifecycle scope. After the IO work returns, navigateToEpg runs back on that scope's dispatcher.
 * With no channels, or when loading throws, showOffAirState swaps the spinner for the no-result
 * view.
 */
package tv.accedo.one.app.epg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import javax.inject.Provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import base.BaseFragment

import app.logging.Logger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

import app.user3.EpgRepository
import app.util.getDrawableSafe
import app.util.isPhone
import app.util.isTablet
import app.ui.binding.EpgLoadingBinding

import tv.accedo.one.core.databinding.GlobalBindingContext

@AndroidEntryPoint(BaseFragment::class)
class EpgInitFragment : Hilt_EpgInitFragment() {
    /**
     * Set only between onCreateView and onDestroyView. Every use goes through ?. so calls made
     * after the view is gone do nothing.
     */
    private var binding: EpgLoadingBinding? = null
    @Inject lateinit var epgRepository: EpgRepository
    @Inject lateinit var networkTimeProvider: Provider<Long>

    fun navigateToEpg() {
        val channelCount = epgRepository.getChannels().size
        // An empty channel list is not treated as an error: it is logged as a warning and shown as
        // off air, with no navigation.
        if (channelCount == 0) {
            Logger.warn("There are no available channels for the EPG")
            showOffAirState()
            return
        }

        // Any device that is neither a phone nor a tablet counts as desktop for EpgRules.
        val isDesktop = !context.isPhone && !context.isTablet

        when (EpgRules.getType(channelCount, isDesktop)) {
            // The channel screen opens on the first loaded channel at the current network time.
            EpgRules.EpgType.CHANNEL -> findNavController().navigate(
                EpgInitFragmentDirections.actionEpgInitToEpgChannel(
                    epgRepository.getChannels().first().id,
                    networkTimeProvider.get()
                )
            )
            EpgRules.EpgType.OVERVIEW -> findNavController().navigate(EpgInitFragmentDirections.actionEpgInitToEpgEmpty())
        }

    }

    private fun showOffAirState() {
        binding?.noResultView?.apply {
            setTitle(GlobalBindingContext.translate("programlist.offAir.title"))
            setDescription(GlobalBindingContext.translate("programlist.offAir.text"))
            setIconDrawable(context.getDrawableSafe("empty_tab_menu"))
            visibility = View.VISIBLE
        }

        binding?.spinner?.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reuses an existing binding. After onDestroyView the binding is null, so a fresh view is
        // inflated.
        if (binding == null) {
            binding = EpgLoadingBinding.inflate(inflater, container, false)
        }
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.spinner?.applyColors(false)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    epgRepository.loadChannels()
                }

                navigateToEpg()
            } catch (error: Exception) {
                Logger.error(error)
                showOffAirState()
            }
        }
    }
}

/*
 * Shows one scheduled programme from the programme guide in a panel with an image, texts, a live
 * progress bar and a play button. The programme comes in as a serialized map in the fragment
 * arguments and is wrapped in ScheduleInfoContentItem. bindScheduleInfo clears the panel, fills
 * the views and starts a one-second refresh loop on the main looper. On each tick, refreshProgress
 * reads the injected network time to move the bar and to show or hide the bar and button.
 * onViewCreated must assign epgRules before setupViews reads it, and must call setupViews before
 * bindScheduleInfo.
 */
package tv.accedo.one.app.epg.schedule

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import base.EpgBaseFragment
import app.ui.binding.ButtonPanelBinding
import dynamicui.components.DrawableFactory
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Provider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.JsonObject
import app.navigation.NavigationListener
import tv.accedo.one.app.R
import ui.style.applyDesign
import tv.accedo.one.app.epg.EpgRules
import tv.accedo.one.app.epg.EpgViewModel
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.defaultBindingContext
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.resource.ResourceLoader
import app.util.AnyValueSerializer
import app.util.getColorWithOpacity
import app.util.getScheduleDurationMs
import app.util.getThemeColor
import app.util.getTimeSinceScheduleStart
import app.util.isOnAir
import app.util.isOutsideBroadcastWindow
import app.util.objectToMap
import app.util.setBackgroundColorRes
import app.util.setCornerRadiusDp
import app.util.setVisibleOrHidden

@AndroidEntryPoint(EpgBaseFragment::class)
class EpgScheduleFragment : Hilt_EpgScheduleFragment() {
    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var networkTimeProvider: Provider<Long>

    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    /**
     * Lazy because requireContext and findNavController throw while the fragment is detached, so
     * the navigator is first built on a play click.
     */
    private val navigator by lazy {
        navigationListenerFactory.create(
            requireContext(), findNavController(), requestActivityForResult
        )
    }

    private var binding: ButtonPanelBinding? = null

    private val viewModel by viewModels<EpgViewModel>(ownerProducer = { this })
    /**
     * A missing map makes the cast fail, as does a map without a "schedule" HashMap (see the init
     * block), and the catch then leaves the item null. A missing channelType still throws here
     * through the !!. Being lazy, this is read once per instance, so later writes by
     * bindScheduleInfo never change it.
     */
    val args by lazy {
        var scheduleInfoContentItem: ScheduleInfoContentItem? = null
        try {
            val map = arguments?.getSerializable("scheduleInfoContentItem") as HashMap<String, Any>
            scheduleInfoContentItem = ScheduleInfoContentItem(ContentItem(map))
        } catch (e: Exception) {
            // A missing or unreadable item leaves the schedule info unset
        }
        EpgScheduleFragmentArgs(arguments?.getString("channelType")!!, scheduleInfoContentItem)
    }

    private lateinit var epgRules: EpgRules
    private var scheduleInfo: ScheduleInfoContentItem? = null

    val appButton
        get() = binding?.actionButton

    /**
     * Stopping the refresh first keeps a pending tick from showing the bar or button again over
     * the cleared views. Nulling scheduleInfo turns later refreshProgress calls and play clicks
     * into no-ops. Returns null when no view was inflated.
     */
    fun releaseBinding(): ButtonPanelBinding? {
        return binding?.apply {
            stopRefresh()
            scheduleInfo = null
            imageView.setImageResource(0)
            footerView.text = ""
            detailView.text = ""
            titleView.text = ""
            subtitleView.text = ""
            progressBar.max = 0
            progressBar.progress = 0
            progressBar.visibility = View.GONE
            actionButton.visibility = View.GONE
        }
    }

    /**
     * Reads the lateinit epgRules, so it throws if called before onViewCreated assigns it. When
     * the rules hide the navigation bar, its visibility is left as inflated.
     */
    fun setupViews(binding: ButtonPanelBinding, context: Context) {
        // Setup navigation bar
        val navBar = binding.navigationBar
        if (epgRules.displayRules().showNavigationBar()) {
            navBar.bindTitle(
                viewLifecycleOwner, defaultBindingContext.translate("programlist.title")
            )
            navBar.visibility = View.VISIBLE
            (activity as? AppCompatActivity)
                ?.run {
                    setSupportActionBar(navBar.toolbar)
                    this.supportActionBar?.setDisplayShowTitleEnabled(false)
                }
        }

        binding.root.setBackgroundColorRes(epgRules.theme().backgroundColor())

        val textColor = context.getThemeColor(R.color.page_foreground)
        binding.footerView.setTextColor(textColor)
        binding.detailView.setTextColor(textColor)
        binding.titleView.setTextColor(textColor)
        binding.subtitleView.setTextColor(textColor)
        binding.actionButton.setTextColor(textColor)
        binding.imageView.setCornerRadiusDp(context, 4f)

        // The track is the page foreground at 20% opacity and the fill is the full page
        // foreground, so only the elapsed part stands out.
        binding.progressBar.progressDrawable = DrawableFactory.createProgressDrawable(
            binding.progressBar.context.getColorWithOpacity(
                R.color.page_foreground, 0.2f
            ),
            binding.progressBar.context.getThemeColor(R.color.page_foreground),
            rounded = 2.0f
        )

        binding.actionButton.run {
            applyDesign(ButtonComponent.Design.PRIMARY)

            text = defaultBindingContext.translate("button.play")

            // scheduleInfo is read at click time, so rebinding a new programme retargets the
            // button without a new listener. A null play action makes the click do nothing.
            setOnClickListener {
                scheduleInfo?.let {
                    val currentTimeMillis = networkTimeProvider.get()
                    it.createPlayAction(currentTimeMillis, args.channelType)?.apply {
                        navigator.dispatch(this)
                    }
                }
            }
        }
    }

    /**
     * Releasing first means a null argument leaves the panel cleared with the refresh stopped. The
     * binding is returned even then; null comes back only when no view exists.
     */
    fun bindScheduleInfo(scheduleInfo: ScheduleInfoContentItem?): ButtonPanelBinding? {
        binding?.apply {
            releaseBinding()

            scheduleInfo?.let {
                this@EpgScheduleFragment.scheduleInfo = it
                // Writes the shown item back under the key args reads, so a fragment built from
                // these arguments starts on it.
                arguments?.putSerializable(
                    "scheduleInfoContentItem",
                    scheduleInfo
                )
                with(ResourceLoader) {
                    imageView.loadImage(it.scheduleImageUrl, placeholder = null, circular = false)
                }
                footerView.text = it.scheduleTitle
                detailView.text = it.scheduleDuration
                titleView.text = it.scheduleAirTime
                subtitleView.text = it.scheduleDescription

                // The bar counts in milliseconds, so a 30-minute programme gives a max of
                // 1,800,000.
                progressBar.max =
                    it.getScheduleDurationMs().toInt()

                startRefresh()
            }

            return this
        }
        return null
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run reposts itself 1000 ms later, so the loop runs until removeCallbacks takes it out.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshProgress()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The progress is the elapsed time since the programme started, so 10 minutes in gives 600,000
     * against the max set in bindScheduleInfo. The button shows when the programme is on air or
     * outside the broadcast window, the same two cases createPlayAction turns into an action. The
     * bar shows only while on air.
     */
    fun refreshProgress() {
        scheduleInfo?.apply info@{

            binding?.apply {
                val currentTimeMillis = networkTimeProvider.get()
                val isOnAir = isOnAir(currentTimeMillis)

                val showButton = isOnAir || isOutsideBroadcastWindow(currentTimeMillis)
                progressBar.progress =
                    this@info.getTimeSinceScheduleStart(currentTimeMillis).toInt()
                progressBar.setVisibleOrHidden(isOnAir)
                actionButton.setVisibleOrHidden(showButton)
            }
        }
    }

    /**
     * Removing pending callbacks first keeps a repeated call from starting a second loop. The
     * first tick runs at once, not after a second.
     */
    fun startRefresh() {
        handler.removeCallbacks(refreshRunnable)
        refreshRunnable.run()
    }

    fun stopRefresh() {
        handler.removeCallbacks(refreshRunnable)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // binding is never cleared in onDestroyView, so a recreated view reuses the same inflated
        // layout and its content.
        return binding?.root ?: ButtonPanelBinding.inflate(inflater, container, false)
            .apply { binding = this }
            .root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ticks once the view is gone, since the kept binding would otherwise go on
        // being updated.
        stopRefresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // binding is set by onCreateView before this runs. The context check keeps EpgRules and
        // setupViews from running on a detached fragment.
        binding?.let { binding ->
            context?.let { context ->
                epgRules = EpgRules(context, viewModel.epgConfig(), EpgRules.EpgType.CHANNEL)
                setupViews(binding, context)
                bindScheduleInfo(args.scheduleInfoContentItem)
            }
        }
    }

    @Serializable(with = ScheduleInfoContentItemSerializer::class)
    class ScheduleInfoContentItem(
        internal val contentItem: ContentItem
    ) : ContentItem() {

        /**
         * Copies the listed keys from the wrapped item into this item's own dictionary. The
         * "schedule" cast throws when that entry is missing or not a HashMap, which the try in
         * args catches.
         */
        init {
            contentItem.dictionary.let {
                dictionary["id"] = it.id
                dictionary["type"] = it.type
                dictionary["scheduleImageUrl"] =
                    it.scheduleImageUrl
                dictionary["scheduleTitle"] =
                    it.scheduleTitle
                dictionary["scheduleDuration"] =
                    it.scheduleDuration
                dictionary["scheduleAirTime"] =
                    it.scheduleAirTime
                dictionary["scheduleDescription"] =
                    it.scheduleDescription
                dictionary["schedule"] =
                    it["schedule"] as HashMap<*, *>
            }
        }

        /**
         * On air is checked first, so a live programme plays under the fragment's channelType. A
         * programme outside the broadcast window plays under its own type from position 0. Any
         * other time gives null.
         */
        fun createPlayAction(currentTimeMillis: Long, channelType: String): OneActionPlay? {
            return when {
                isOnAir(currentTimeMillis) -> OneActionPlay.instance(
                    videoId = id, itemType = channelType
                )

                isOutsideBroadcastWindow(currentTimeMillis) -> OneActionPlay.instance(
                    videoId = id, itemType = type, startTime = 0L
                )

                else -> null
            }
        }
    }

    /**
     * Writes the item as a string-keyed map of any values. Reading decodes a JSON object, turns it
     * back into a map and wraps it, so the round trip goes through the init block's key copy
     * again.
     */
    object ScheduleInfoContentItemSerializer : KSerializer<ScheduleInfoContentItem> {
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor(
                "tv.accedo.one.app.epg.schedule.EpgScheduleFragment.ScheduleInfoContentItem"
            ) {
                element("contentItem", JsonObject.serializer().descriptor)
            }

        override fun serialize(encoder: Encoder, value: ScheduleInfoContentItem) {
            MapSerializer(String.serializer(), AnyValueSerializer).serialize(encoder, value as Map<String, Any>)
        }

        override fun deserialize(decoder: Decoder): ScheduleInfoContentItem {
            return ScheduleInfoContentItem(
                ContentItem(decoder.decodeSerializableValue(JsonObject.serializer()).objectToMap())
            )
        }
    }
}

package tv.accedo.one.app.epg

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.util.dpToPxInt
import app.util.isTablet
import app.util.isTvDevice
import epg.ui.DayListAdapter
import tv.accedo.one.app.R
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.dynamicui.components.containers.multiview.OneTabLayout

/**
 * Layout rules of the programme guide for one form factor and one guide type: how the day and
 * channel pickers, the schedule rows and the overview grid are laid out.
 */
class EpgRules(
    context: Context,
    val formFactor: FormFactor,
    val type: EpgType,
) {
    /** The form factor follows the device; the schedule config adds nothing to the layout rules. */
    constructor(context: Context, epgConfig: Schedule.Properties, type: EpgType) :
        this(context, FormFactor.of(context), type)

    enum class EpgType { CHANNEL, OVERVIEW }

    enum class FormFactor {
        TV, MOBILE, TABLET;

        companion object {
            fun of(context: Context?): FormFactor = when {
                context.isTvDevice -> TV
                context.isTablet -> TABLET
                else -> MOBILE
            }
        }
    }

    /** The day picker and channel picker of the channel guide. */
    class ChannelRules(private val context: Context, private val formFactor: FormFactor) {
        /** 0: every channel in the picker; 1: only the selected channel. */
        val channelPickerMode: Int = if (formFactor == FormFactor.TV) 0 else 1

        /** On TV, focusing a programme shows its info; elsewhere a tap does. */
        fun isHighlighted(): Boolean = formFactor == FormFactor.TV

        /** On phones the programme info opens as its own screen. */
        fun isFullScreen(): Boolean = formFactor == FormFactor.MOBILE

        fun dividerColor(): Int = R.color.epg_itemdecoration_color

        /** The day list's orientation: a column on TV, a row elsewhere. */
        fun columns(): Int = if (formFactor == FormFactor.TV) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

        fun gap(): Int = context.dpToPxInt(if (formFactor == FormFactor.TV) 4 else 8)

        val dayWidth: Int = context.dpToPxInt(if (formFactor == FormFactor.TV) 160 else 96)

        val dayStyle: DayListAdapter.DayStyle by lazy {
            if (formFactor == FormFactor.TV) DayListAdapter.DayStyleDefault(context) else DayListAdapter.DayStyleLine(context)
        }

        val backgroundColor: Int = R.color.epg_background
    }

    class ScheduleStyle(private val type: EpgType) {
        fun headerColor(): Int = R.color.epg_background
        fun hasDecoration(): Boolean = type == EpgType.CHANNEL
        val showDividers: Boolean = type == EpgType.OVERVIEW
    }

    /** A channel row of the overview. */
    class RowRules(context: Context, formFactor: FormFactor) {
        val selectable: Boolean = true
        val minHeight: Int = context.dpToPxInt(72)
        val maxHeight: Int = context.dpToPxInt(if (formFactor == FormFactor.TV) 240 else 200)
        val guidelinePercent: Float = if (formFactor == FormFactor.MOBILE) 0.3f else 0.2f
        val showSchedule: Boolean = true
    }

    /** The overview grid and its tabs. */
    class LayoutConfig(context: Context, formFactor: FormFactor) {
        val columnCount: Int = when (formFactor) {
            FormFactor.TV -> 3
            FormFactor.TABLET -> 2
            FormFactor.MOBILE -> 1
        }
        val itemSpacing: Int = context.dpToPxInt(16)
        var itemWidth: Int = 0
        var isChannelsTabSelected: Boolean = false
        val tabStyle: OneTabLayout.TabStyle = OneTabLayout.TabStyle.CROPPED
        val tabLayoutVisibility: Int = View.VISIBLE
        val isScrollEnabled: Boolean = true
        val bottomPadding: Int = context.dpToPxInt(if (formFactor == FormFactor.TV) 48 else 16)
    }

    class Limits(type: EpgType) {
        /** The overview shows what is on now and next; the channel guide the whole day. */
        val maxScheduleItems: Int = if (type == EpgType.OVERVIEW) 2 else Int.MAX_VALUE
    }

    class DisplayRules(private val formFactor: FormFactor) {
        /** The programme info has its own bar only where it opens as its own screen (phones); elsewhere it is a panel of the guide. */
        fun showNavigationBar(): Boolean = formFactor == FormFactor.MOBILE
    }

    class Theme {
        fun backgroundColor(): Int = R.color.epg_background
    }

    val config = ChannelRules(context, formFactor)
    val scheduleStyle = ScheduleStyle(type)
    val rowRules = RowRules(context, formFactor)
    val layoutConfig = LayoutConfig(context, formFactor)
    val limits = Limits(type)

    private val displayRules = DisplayRules(formFactor)
    private val theme = Theme()

    fun displayRules(): DisplayRules = displayRules

    fun theme(): Theme = theme

    /** The number of channels the guide shows. */
    var channelCount: Int = 0

    fun setScheduleCount(count: Int) {
        channelCount = count
    }

    companion object {
        /** One channel, or a desktop-sized screen, gets the channel guide; otherwise the overview. */
        fun getType(channelCount: Int, isDesktop: Boolean): EpgType =
            if (channelCount <= 1 || isDesktop) EpgType.CHANNEL else EpgType.OVERVIEW
    }
}

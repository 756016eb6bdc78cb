/*
 * Shows a list of TV providers (Mvpd) that is filtered again and fully redrawn whenever the
 * providers, mode or query property is set. PROMOTED mode keeps only providers marked promoted and
 * ignores the query. ALL mode keeps providers whose name contains the query, ignoring case. The
 * mode also picks the row holder type for every row, and a tapped row's provider is passed to the
 * listener set through setOnItemClickListener.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.login2.BaseItemViewHolder
import app.login2.IconItemViewHolder
import app.login2.LogoItemViewHolder
import tv.accedo.one.core.model.tve.Mvpd
import tv.accedo.one.core.resource.ResourceLoader

class MvpdAdapter : RecyclerView.Adapter<BaseItemViewHolder>() {

    /**
     * Filtered copy backing the list, rebuilt by applyFilter; positions index into this list, not
     * into providers.
     */
    private val items = mutableListOf<Mvpd>()
    private var onItemClick: ((provider: Mvpd) -> Unit)? = null

    var providers: List<Mvpd> = emptyList()
        set(value) {
            field = value
            applyFilter()
        }

    var mode: TveIntegratedLoginProvidersViewModel.Mode = TveIntegratedLoginProvidersViewModel.Mode.PROMOTED
        set(value) {
            field = value
            applyFilter()
        }

    var query: String = ""
        set(value) {
            field = value
            applyFilter()
        }

    /**
     * An empty query keeps every provider in ALL mode, since every name contains "": for example
     * "Cable" and "Sat" both stay.
     */
    fun applyFilter() {
        /* Clear previous */
        items.clear()

        /* Apply our filter */
        items += when (mode) {
            TveIntegratedLoginProvidersViewModel.Mode.PROMOTED -> providers.filter(Mvpd::promoted)
            TveIntegratedLoginProvidersViewModel.Mode.ALL -> providers.filter { it.name.contains(query, ignoreCase = true) }
        }

        // Each setter refilters and notifies separately, so setting all three properties redraws
        // the list three times.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseItemViewHolder, position: Int) {
        val item = items[position]

        holder.titleView.text = item.name
        // If the holder has an image view, the title is hidden and shown again only when the logo
        // fails to load.
        holder.imageView?.run {
            contentDescription = item.name

            holder.titleView.visibility = View.GONE

            ResourceLoader.loadImage(
                this,
                url = item.logoUrl,
                onSuccess = null,
                onError = {
                    holder.titleView.visibility = View.VISIBLE
                }
            )
        }

        holder.itemView.setOnClickListener { onProviderClick(item, it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder = when (viewType) {
        // Any view type other than the PROMOTED ordinal, including ALL, gets the icon holder.
        TveIntegratedLoginProvidersViewModel.Mode.PROMOTED.ordinal ->  LogoItemViewHolder(parent)
        else ->  IconItemViewHolder(parent)
    }

    fun setOnItemClickListener(listener: ((provider: Mvpd) -> Unit)?) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = items.size

    /**
     * Every row shares one view type, so changing the mode swaps the holder type for the whole
     * list.
     */
    override fun getItemViewType(position: Int): Int = mode.ordinal

    private fun onProviderClick(provider: Mvpd, @Suppress("UNUSED_PARAMETER") view: View) {
        onItemClick?.invoke(provider)
    }
}

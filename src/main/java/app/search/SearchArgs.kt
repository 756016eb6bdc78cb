package app.search

import android.os.Bundle
import androidx.navigation.NavArgs

/** The search screen's arguments: the query to start with ("" for none). */
data class SearchArgs(val query: String = "") : NavArgs {
    fun toBundle(): Bundle = Bundle().apply { putString("query", query) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SearchArgs = SearchArgs(bundle.getString("query") ?: "")
    }
}

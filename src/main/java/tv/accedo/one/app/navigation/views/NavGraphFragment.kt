package tv.accedo.one.app.navigation.views

import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

/**
 * Navigation host that takes its graph and start destination from fragment arguments.
 */
open class NavGraphFragment : NavHostFragment() {
    companion object {
        private const val ARG_GRAPH_ID = "tv.accedo.one:graphId"
        private const val ARG_START_DESTINATION_ID = "tv.accedo.one:startDestinationId"
        private const val ARG_START_DESTINATION_ARGS = "tv.accedo.one:startDestinationArgs"

        /**
         * Factory method to create a new NavGraphFragment instance.
         *
         * @param graphId The resource id of the navigation graph to bind this fragment to.
         * @param startDestinationId The resource id of the start destination to navigate to when this
         * fragment is initially created.
         * @param startDestinationArgs The arguments to be delivered to the start destination.
         * @return A new NavHostFragment instance.
         */
        @JvmStatic
        public fun newInstance(
            graphId: Int,
            startDestinationId: Int,
            startDestinationArgs: Bundle?
        ): NavGraphFragment {
            val result = NavGraphFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_GRAPH_ID, graphId)
            bundle.putInt(ARG_START_DESTINATION_ID, startDestinationId)
            // A null bundle is stored as null and later passed to setGraph as null.
            bundle.putBundle(ARG_START_DESTINATION_ARGS, startDestinationArgs)
            result.arguments = bundle
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The navController is only available after NavHostFragment.onCreate, so this call must
        // come first.
        super.onCreate(savedInstanceState)
        // Missing arguments read as 0. In that case no graph is set here.
        val graphId = arguments?.getInt(ARG_GRAPH_ID) ?: 0
        // Holds the start destination id. 0 keeps the graph's own start destination.
        val startDestinationArgs = arguments?.getInt(ARG_START_DESTINATION_ID) ?: 0
        val startDestinationBundle = arguments?.getBundle(ARG_START_DESTINATION_ARGS)

        if (graphId != 0) {
            val navController = navController
            val graph = navController.navInflater.inflate(graphId)
            if (startDestinationArgs != 0) {
                graph.setStartDestination(startDestinationArgs)
            }

            navController.setGraph(graph, startDestinationBundle)
        }
    }

    override fun onDestroyView() {
        // The hosts share one container (this fragment's id) and the first host's view to go
        // clears the container's controller; a later one puts its own back, or NavHostFragment throws.
        activity?.findViewById<View>(id)?.takeIf { it.getTag(androidx.navigation.R.id.nav_controller_view_tag) == null }
            ?.let { Navigation.setViewNavController(it, navController) }
        super.onDestroyView()
    }
}

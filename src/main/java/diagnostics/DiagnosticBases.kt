/*
 * Builds the diagnostics screens in code rather than from layouts: each one is a scrolling
 * vertical column that subclasses fill with text, inputs and buttons from onViewCreated. The
 * repositories these screens read come from a Hilt entry point looked up on the application
 * context. forTarget maps a DIAGNOSTIC_* destination to a screen by loading a class by name and
 * calling its no-argument constructor. The menu dialog lists five of those destinations and
 * navigates to the graph destination whose class name matches the screen forTarget built.
 */
package diagnostics

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.findNavController
import app.api.ApiResult
import app.page.PageFragmentArgs
import app.user3.BillingRepository
import app.user3.ConfigRepository
import app.util.createDeviceInfo
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dialogs.BaseDialogFragment
import kotlinx.coroutines.launch
import tv.accedo.one.app.R
import tv.accedo.one.core.model.OneActionNavigateInternal

/** The repositories the diagnostics screens read; they are built without injection. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface DiagnosticsEntryPoint {
    /**
     * Both are resolved through the singleton component the entry point is installed in.
     */
    fun configRepository(): ConfigRepository
    fun billingRepository(): BillingRepository
}

/** A scrolling column of plain views, the layout of every diagnostics screen. */
abstract class DiagnosticBaseFragment : Fragment() {
    /**
     * Set only in onCreateView; calling an add helper earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var column: LinearLayout

    /**
     * The column is the ScrollView's single child, which is all a ScrollView accepts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        column = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(inflater.context).apply { addView(column) }
    }

    /**
     * Each helper appends to the end of the column, so views appear in the order of the calls;
     * requireContext throws if the fragment is not attached.
     */
    protected fun addText(text: CharSequence): TextView =
        TextView(requireContext()).apply { this.text = text }.also { column.addView(it) }

    protected fun addInput(hint: String): EditText =
        EditText(requireContext()).apply { this.hint = hint; isSingleLine = true }.also { column.addView(it) }

    protected fun addButton(title: String, onClick: () -> Unit): Button =
        Button(requireContext()).apply { text = title; setOnClickListener { onClick() } }.also { column.addView(it) }

    /**
     * Looked up again on every access rather than cached, and only valid while the fragment is
     * attached.
     */
    protected val entryPoint: DiagnosticsEntryPoint
        get() = EntryPoints.get(requireContext().applicationContext, DiagnosticsEntryPoint::class.java)

    companion object {
        /** The diagnostics screen of a DIAGNOSTIC_* navigation target, or null for any other target. */
        fun forTarget(target: String?): Fragment? = when (target) {
            // A class name that does not resolve throws ClassNotFoundException, and a class that
            // is not a Fragment fails the final cast with ClassCastException.
            OneActionNavigateInternal.Destination.DIAGNOSTIC -> Class.forName("tv.accedo.one.app.diagnostic.DiagnosticDialogFragment")
            OneActionNavigateInternal.Destination.DIAGNOSTIC_PLATFORM_DETAILS -> Class.forName("tv.accedo.one.app.diagnostic.PlatformDetailsFragment")
            OneActionNavigateInternal.Destination.DIAGNOSTIC_UI_TEST -> Class.forName("tv.accedo.one.app.diagnostic.UiTestFragment")
            OneActionNavigateInternal.Destination.DIAGNOSTIC_PAGE_TEST -> Class.forName("tv.accedo.one.app.diagnostic.PageViewTestFragment")
            OneActionNavigateInternal.Destination.DIAGNOSTIC_DEEPLINK_TEST -> Class.forName("tv.accedo.one.app.diagnostic.DeeplinkTestFragment")
            OneActionNavigateInternal.Destination.DIAGNOSTIC_IAP_TEST -> Class.forName("tv.accedo.one.app.diagnostic.IAPTestFragment")
            else -> null
        }?.getDeclaredConstructor()?.newInstance() as Fragment?
    }
}

/** The platform details the app sends with its requests (the device info it builds). */
open class PlatformDetailsBaseFragment : DiagnosticBaseFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The device info appears as its toString output in one text view.
        addText(requireContext().createDeviceInfo().toString())
    }
}

/** Shows the app's basic components: text, input and button. */
open class UiTestBaseFragment : DiagnosticBaseFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        addText(getString(R.string.app_name))
        val input = addInput("Text input")
        // The button writes the field's own text back into it, so a tap exercises the input
        // without changing what it holds.
        addButton("Button") { input.setText(input.text) }
    }
}

/** Loads the page of a typed page id. */
open class PageViewTestBaseFragment : DiagnosticBaseFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pageId = addInput("Page id")
        addButton("Load page") {
            // The typed id goes into the page arguments as typed, even when it is empty.
            findNavController().navigate(R.id.nav_page, PageFragmentArgs(pageId = pageId.text.toString()).toBundle())
        }
    }
}

/** Opens a typed deeplink in the app. */
open class DeeplinkTestBaseFragment : DiagnosticBaseFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val deeplink = addInput("Deeplink")
        addButton("Open deeplink") {
            try {
                // setPackage limits the intent to this app's activities, so a link that only
                // another app handles ends in ActivityNotFoundException and the error is shown on
                // the input.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deeplink.text.toString())).setPackage(requireContext().packageName))
            } catch (e: ActivityNotFoundException) {
                deeplink.error = "No screen of the app opens this link."
            }
        }
    }
}

/** Lists the products the billing plugin's store offers. */
open class IapTestBaseFragment : DiagnosticBaseFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the key of the first enabled in-app purchase feature is used; with none, the
        // message stays and nothing is requested.
        val provider = entryPoint.configRepository().getS3Config().features.iap.firstOrNull { it.enabled }?.key
        val text = addText(provider ?: "No in-app purchase plugin is enabled.")
        provider ?: return
        // Running on the view's lifecycle scope cancels the request when the view is destroyed, so
        // the text view is not updated afterwards.
        viewLifecycleOwner.lifecycleScope.launch {
            // The product data's string form replaces the provider key on success, and the failure
            // reason's string form replaces it on failure.
            text.text = when (val result = entryPoint.billingRepository().getProducts(provider, null)) {
                is ApiResult.Success -> result.data.toString()
                is ApiResult.Failure -> result.reason.toString()
            }
        }
    }
}

/** The diagnostics menu: one button per diagnostics screen. */
open class DiagnosticBaseDialogFragment : BaseDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val column = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        listOf(
            OneActionNavigateInternal.Destination.DIAGNOSTIC_PLATFORM_DETAILS,
            OneActionNavigateInternal.Destination.DIAGNOSTIC_UI_TEST,
            OneActionNavigateInternal.Destination.DIAGNOSTIC_PAGE_TEST,
            OneActionNavigateInternal.Destination.DIAGNOSTIC_DEEPLINK_TEST,
            OneActionNavigateInternal.Destination.DIAGNOSTIC_IAP_TEST,
        ).forEach { target ->
            column.addView(Button(inflater.context).apply {
                // The label drops a leading DIAGNOSTIC_, turns underscores into spaces and
                // lowercases, so a value DIAGNOSTIC_PAGE_TEST would read "page test".
                text = target.removePrefix("DIAGNOSTIC_").replace('_', ' ').lowercase()
                // The screen instance serves only to get its class name, and graph.first throws
                // NoSuchElementException if no fragment destination has that class.
                setOnClickListener {
                    // The screens are destinations of the dialog's own graph; navigating to one
                    // also takes the dialog off the back stack.
                    DiagnosticBaseFragment.forTarget(target)?.let { screen ->
                        findNavController().run { navigate(graph.first { (it as? FragmentNavigator.Destination)?.className == screen.javaClass.name }.id) }
                    }
                }
            })
        }
        // Unlike the screens, the menu column is not wrapped in a ScrollView.
        return column
    }
}

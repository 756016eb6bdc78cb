package testhost

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import app.api.ServiceFactory
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import stub.server.StubData
import stub.server.StubServer
import timber.log.Timber
import tv.accedo.one.app.playback.VideoPlayerActivity
import tv.accedo.one.app.playback.VideoPlayerFragment
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/**
 * The app as its start command runs it: the stand-in backend serving its data (config.json edited
 * by the test), and the manifest's launcher activity under the manifest's Application. Tests using
 * it run with `@LazyApplication(LazyApplication.LazyLoad.ON)` and call [stop] after each test.
 */
class AppHost {
    // the Application reads the device id in onCreate, so it is set before the app is made
    val app: Application by lazy {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        RuntimeEnvironment.getApplication()
    }
    var server: StubServer? = null
        private set

    /** Starts the stand-in with config.json edited by [editConfig], and points the app at it. */
    fun serve(editConfig: (String) -> String = { it }): StubServer {
        val dir = Files.createTempDirectory("stub-data").toFile()
        for (name in listOf("catalog", "config", "forms", "locales", "menu", "mvpds", "pages", "products", "translations", "users")) {
            val text = StubData().text("$name.json").let { if (name == "config") editConfig(it) else it }
            File(dir, "$name.json").writeText(text)
        }
        server?.stop()
        return StubServer(0, StubData(dir)).start().also {
            server = it
            System.setProperty("app.api.baseUrl", it.baseUrlTemplate)
            ServiceFactory.resolvedBaseUrls.clear()
            DeviceSetup.prepare(app)
        }
    }

    /** Launches the manifest's launcher activity, with [deeplink] as its data when given. */
    fun launch(deeplink: Uri? = null): FragmentActivity {
        val component = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component
        val activityClass = component?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        val intent = Intent(Intent.ACTION_MAIN).setComponent(component).addCategory(Intent.CATEGORY_LAUNCHER)
        deeplink?.let { intent.setAction(Intent.ACTION_VIEW).data = it }
        return Robolectric.buildActivity(activityClass!!.asSubclass(Activity::class.java), intent).setup().also { launched += it }.get() as FragmentActivity
    }

    /** Signs [email] in at the stand-in, keeping the session in the app's own user store. */
    fun signIn(email: String = "user@example.com", password: String = "password") {
        ServiceFactory.resolvedBaseUrls.clear()
        Repositories(app, userDataStore = (app as tv.accedo.one.app.OneApplication).dataStore).login(email, password)
        ServiceFactory.resolvedBaseUrls.clear()
    }

    /** The launched activities, ended by [stop] as the system ends them: a screen left running goes on with its timers and dialogs in the tests that follow. */
    private val launched = mutableListOf<ActivityController<out Activity>>()

    fun stop() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        // the app plants its log trees in onCreate, once per process on a device and once per test here
        Timber.uprootAll()
        server?.stop()
        server = null
        System.clearProperty("app.api.baseUrl")
    }
}

/** Runs the main looper (the app's calls run on real threads) until [probe] gives a value. */
fun <T : Any> waitFor(seconds: Int = 20, seen: () -> String = { "" }, probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(50)
    }
    return probe() ?: throw AssertionError("not seen within $seconds s ${seen()}")
}

/** [probe] after 100 ms of the main looper's clock, for what waits on delays (the page view adds its parts after short ones). */
fun <T> ticked(probe: () -> T): T {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    return probe()
}

/** Runs the main looper for [millis] of real time. */
fun idle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
}

/** Clicks the view the way a tap reaches it: on the view or its nearest clickable parent. */
fun click(view: View) {
    generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The top window on screen: the last activity or dialog shown. */
fun topWindow(): View = WindowManagerGlobal.getInstance().windowViews.last { it.isShown }

/**
 * A remote's key as a TV delivers it: to the top window, which the system gives the window focus
 * (Robolectric's activity set-up gives none), through its view root, which moves the focus on D-pad keys.
 */
fun press(keyCode: Int) {
    val window = topWindow()
    if (!window.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(window.viewRootImpl).callWindowFocusChanged(true)
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.viewRootImpl.dispatchInputEvent(KeyEvent(action, keyCode))
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts of the top window's focused view (Robolectric's Activity.currentFocus is a field of its own, never the focus). */
fun focusedTexts(): List<String> = topWindow().findFocus()?.let(::shownTexts).orEmpty()

/** The first shown view (depth first) that [match] accepts. */
fun findShown(view: View, match: (View) -> Boolean): View? {
    if (!view.isShown) return null
    if (match(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findShown(view.getChildAt(i), match)?.let { return it }
    return null
}

/** Shown in full, inside the screen and the page that holds it. */
fun onScreen(view: View?) = view != null && Rect().let { view.getGlobalVisibleRect(it) && it.height() == view.height }

/** The first shown text view that reads [text]. */
fun findText(root: View, text: String): View? = findShown(root) { it is TextView && it.text.toString() == text }

/** The non-blank texts of the shown text views under [view]. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun shownTexts(activity: Activity): List<String> = shownTexts(activity.window.decorView)

/** The launcher's visible navigation host. */
fun navHost(activity: FragmentActivity): NavHostFragment? =
    activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().firstOrNull { it.isVisible }

/** The pairs of shown texts under [root] (one window) whose boxes overlap: texts drawn over each other. */
fun overlappingTexts(root: View): List<Pair<String, String>> {
    val boxes = mutableListOf<Pair<String, android.graphics.Rect>>()
    fun collect(view: View) {
        if (!view.isShown || view.width == 0 || view.height == 0) return
        // the part of the text that its parents leave visible (a list row cut at the list's edge counts only inside it)
        val box = android.graphics.Rect()
        if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(box)) boxes += view.text.toString() to box
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
    }
    collect(root)
    return boxes.indices.flatMap { i -> (i + 1 until boxes.size).map { boxes[i] to boxes[it] } }
        .filter { (a, b) -> android.graphics.Rect.intersects(a.second, b.second) }.map { (a, b) -> a.first to b.first }
}

/** The player screen of the player activity. */
fun playerFragment(activity: VideoPlayerActivity) =
    activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<VideoPlayerFragment>().firstOrNull()

/** The player plugin that the player screen plays on. */
fun videoPlayer(activity: VideoPlayerActivity): VideoPlayer? {
    val fragment = playerFragment(activity) ?: return null
    val session = VideoPlayerFragment::class.java.getDeclaredField("player").apply { isAccessible = true }.get(fragment)
    return (session as? app.plugins.PluginLoader.VideoPlayerSession)?.videoPlayer
}

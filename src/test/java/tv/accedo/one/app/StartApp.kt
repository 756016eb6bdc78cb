package tv.accedo.one.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import stub.server.StubServer
import testhost.DeviceSetup

/**
 * The README's start command (not a test: surefire's default patterns don't match the name):
 * `mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.uri=<deeplink>]`.
 * Starts the backend stand-in, points the app at it, launches the manifest's launcher activity
 * under the manifest's Application, prints the texts of the views on screen and writes a PNG
 * screenshot of its windows (the activities it starts and dialogs included) (-Dstart.png, default target/start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartApp {

    @Test
    fun start() {
        val server = StubServer(0).start()
        try {
            System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
            // the Application reads the device id in onCreate, so it is set before the app is made
            Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
            val app: Application = RuntimeEnvironment.getApplication()
            println("START application: ${app.javaClass.name}, backend: ${server.baseUrlTemplate}")
            DeviceSetup.prepare(app)
            // a TV or tablet, e.g. -Dstart.qualifiers=w960dp-h540dp-land-television-xhdpi
            System.getProperty("start.qualifiers")?.takeIf { it.isNotBlank() }?.let { DeviceSetup.screen(app, it) }

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val component = launch?.component
            if (component == null) {
                println("START no launcher activity in the manifest")
                return
            }
            val activityClass = try {
                Class.forName(component.className).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("START the launcher activity ${component.className} is not built (not in sources.list)")
                return
            }
            val intent = Intent(Intent.ACTION_MAIN).setComponent(component).addCategory(Intent.CATEGORY_LAUNCHER)
            System.getProperty("start.uri")?.takeIf { it.isNotBlank() }?.let {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(it)
            }
            println("START launching ${component.className} with $intent")
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

            // lets the start's network calls (real threads) and the main looper run
            val seconds = System.getProperty("start.seconds")?.toIntOrNull() ?: 15
            repeat(seconds * 10) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                Thread.sleep(100)
                // an activity of the app that the start opens (sign-in, the player) is started as the system would
                shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }?.let {
                    println("START starting ${it.component?.className}")
                    Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup()
                }
            }

            // every window on screen, bottom first: the launcher, activities it started, dialogs
            val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.ifEmpty { listOf(activity.window.decorView) }
            println("START visible texts:")
            windows.forEach { printTexts(it) }

            val root = windows.first()
            val width = root.width.takeIf { it > 0 } ?: 1080
            val height = root.height.takeIf { it > 0 } ?: 1920
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (window in windows) {
                // a window smaller than the screen (a dialog) sits where its gravity puts it
                val params = window.layoutParams as? WindowManager.LayoutParams
                val at = Rect()
                Gravity.apply(params?.gravity?.takeIf { it != 0 } ?: (Gravity.TOP or Gravity.LEFT), window.width, window.height,
                    Rect(0, 0, width, height), params?.x ?: 0, params?.y ?: 0, at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                window.draw(canvas)
                canvas.restore()
            }
            val png = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
            png.parentFile?.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("START screenshot: $png")
        } finally {
            server.stop()
            System.clearProperty("app.api.baseUrl")
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

/*
 * Sorts Android key events into select, directional, seek and media groups for remote-control and
 * gamepad input. The group lists are built once, when the file is loaded. The diagonal D-pad set
 * depends on the running API level and is empty below API 24, so checks against it fail on older
 * devices.
 */
package app.util

import android.os.Build
import android.view.KeyEvent

val selectKeys: List<Int> = listOf(
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
    KeyEvent.KEYCODE_BUTTON_A
)

val dpadDirectionKeys: List<Int> = listOf(
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_RIGHT
)

/**
 * Diagonal D-pad keys, only available from API 24.
 */
val api24Keys: List<Int> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    listOf(
        KeyEvent.KEYCODE_DPAD_UP_LEFT,
        KeyEvent.KEYCODE_DPAD_UP_RIGHT,
        KeyEvent.KEYCODE_DPAD_DOWN_LEFT,
        KeyEvent.KEYCODE_DPAD_DOWN_RIGHT
    )
} else {
    emptyList()
}

val mediaKeys: List<Int> = listOf(
    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
    KeyEvent.KEYCODE_BUTTON_R2,
    KeyEvent.KEYCODE_MEDIA_REWIND,
    KeyEvent.KEYCODE_BUTTON_L2,
    KeyEvent.KEYCODE_HEADSETHOOK,
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    KeyEvent.KEYCODE_SPACE,
    KeyEvent.KEYCODE_MEDIA_PLAY,
    KeyEvent.KEYCODE_MEDIA_PAUSE,
    KeyEvent.KEYCODE_MEDIA_STOP
)

fun KeyEvent.isSelectKey() = selectKeys.contains(keyCode)

/**
 * The union builds a new set on every call. On pre-24 devices that set holds only the four main
 * directions.
 */
fun KeyEvent.isDirectionalKey() = dpadDirectionKeys.union(api24Keys).contains(keyCode)

/**
 * D-pad right counts as forward, so a right press matches both isDirectionalKey and isSeekKey; the
 * left key and isRewindKey work the same way.
 */
fun KeyEvent.isForwardKey() =
    keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R2

fun KeyEvent.isRewindKey() =
    keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L2

fun KeyEvent.isSeekKey() = isForwardKey() || isRewindKey()

fun KeyEvent.isMediaKey() = mediaKeys.contains(keyCode)

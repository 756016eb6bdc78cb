/*
 * Describes the app's feature settings as a tree of nested serializable data classes, decoded with
 * kotlinx.serialization. Every constructor parameter has a default, so a config that omits a
 * section or key still decodes, and the missing part takes the defaults written here.
 * Duration-like values are kept as the strings received. Matching Long properties convert them to
 * milliseconds through parse extension functions, so only values that are actually read get
 * parsed.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.OneAction

/**
 * Root of the tree. The six sections are independent, so one can be replaced with copy without
 * touching the others.
 */
@Serializable
data class FeatureConfig(
    val analytics: Analytics = Analytics(),
    val authentication: Authentication = Authentication(),
    val playback: Playback = Playback(),
    val unauthenticatedHomepage: UnauthenticatedHomepage = UnauthenticatedHomepage(),
    val purchase: Purchase = Purchase(),
    val search: Search = Search(),
) {
    @Serializable
    data class Analytics(
        val eventBatch: EventBatch = EventBatch(),
    ) {
        /**
         * The lazy millisecond properties here and below are declared in class bodies, not
         * constructors. They are therefore outside the data-class equals, hashCode, toString and
         * copy, and kotlinx.serialization does not write delegated properties. A copied instance
         * gets its own delegate and parses again on its first read.
         */
        @Serializable
        data class EventBatch(
            val endpoint: String = "",
            val maxEventAge: String = "1209600s",
            val maxEventBatchBodySize: String = "1MB",
            val maxEventsInBatch: Int = 100,
            val maxWaitBeforeFlush: String = "100s",
        ) {
            // Parsed lazily into milliseconds
            val maxEventAgeMillis: Long by lazy { maxEventAge.parseMaxEventAgeMillis() }
        }
    }

    /**
     * Each sign-in method has its own enabled flag, and all of them default to false. A config
     * must switch a method on explicitly.
     */
    @Serializable
    data class Authentication(
        val standard: Standard = Standard(),
        val tve: Tve = Tve(),
        val secondScreen: SecondScreen = SecondScreen(),
    ) {
        @Serializable
        data class SecondScreen(
            val enabled: Boolean = false,
        )

        @Serializable
        data class Standard(
            val forgotPassword: ForgotPassword = ForgotPassword(),
            val registration: Registration = Registration(),
            val login: Login = Login(),
            val enabled: Boolean = false,
        ) {
            @Serializable
            data class ForgotPassword(
                val submitBehavior: String = "",
                val onDevice: Boolean = false,
                val enabled: Boolean = false,
            )

            @Serializable
            data class Login(
                val onSecondScreen: Boolean = false,
                val onDevice: Boolean = false,
                val enabled: Boolean = false,
            )

            @Serializable
            data class Registration(
                val onDevice: Boolean = false,
                val enabled: Boolean = false,
            )
        }

        @Serializable
        data class Tve(
            val onSecondScreen: Boolean = false,
            val onDevice: Boolean = false,
            val enabled: Boolean = false,
        )
    }

    /**
     * Both stillWatching and stillWatchingLive use the StillWatching type, so the two playback
     * modes are configured separately with the same fields. Both are off by default.
     */
    @Serializable
    data class Playback(
        val beaconInterval: String = "15",
        val player: Player = Player(),
        val stillWatching: StillWatching = StillWatching(),
        val stillWatchingLive: StillWatching = StillWatching(),
    ) {
        // Parsed lazily into milliseconds
        val beaconIntervalMillis: Long by lazy { beaconInterval.parseBeaconIntervalMillis() }

        @Serializable
        data class Player(
            val pictureInPicture: PictureInPicture = PictureInPicture(),
        ) {
            @Serializable
            data class PictureInPicture(
                val enabled: Boolean = false,
            )
        }

        /**
         * Still-watching prompt configuration.
         *
         * Use [inactivityThresholdMillis] to get [inactivityThreshold] in milliseconds.
         */
        @Serializable
        data class StillWatching(
            val enabled: Boolean = false,
            val inactivityThreshold: String = "",
        ) {
            // Parsed lazily into milliseconds
            val inactivityThresholdMillis: Long by lazy {
                inactivityThreshold.parseInactivityThresholdMillis()
            }
        }
    }

    @Serializable
    data class Purchase(
        val images: Images = Images(),
        val inApp: InApp = InApp(),
    ) {
        /**
         * successfulPurchaseBackground defaults to null rather than to an empty string, unlike the
         * String fields elsewhere in this file. Callers must handle an absent background.
         */
        @Serializable
        data class Images(
            val successfulPurchaseBackground: String? = null,
        )

        @Serializable
        data class InApp(
            val successScreen: SuccessScreen = SuccessScreen(),
        ) {
            @Serializable
            data class SuccessScreen(
                val buttons: List<Button> = emptyList(),
            ) {
                /**
                 * action is nullable and is null when the config gives none, so code handling a
                 * button must allow for a button without an action.
                 */
                @Serializable
                data class Button(
                    val display: Display = Display(),
                    val action: OneAction? = null,
                ) {
                    /**
                     * Reads display.title on every access instead of storing it. It is an empty
                     * string when the config omits display or title.
                     */
                    val label: String
                        get() = display.title

                    @Serializable
                    data class Display(
                        val title: String = "",
                    )
                }
            }
        }
    }

    @Serializable
    data class Search(
        val autoSubmit: AutoSubmit = AutoSubmit(),
    ) {
        /**
         * delay keeps its unit suffix, "1s" by default, and delayMillis converts it. With the
         * defaults, auto-submit is disabled and minimumSearchQueryLength is 0.
         */
        @Serializable
        data class AutoSubmit(
            val delay: String = "1s",
            val enabled: Boolean = false,
            val minimumSearchQueryLength: Int = 0,
        ) {
            // Parsed lazily into milliseconds
            val delayMillis: Long by lazy { delay.parseDelayMillis() }
        }
    }

    /**
     * A single on/off switch, false when the config leaves it out.
     */
    @Serializable
    data class UnauthenticatedHomepage(
        val enabled: Boolean = false
    )
}

package app.authentication

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import app.activityresult.ActivityResultRequester

/**
 * Starts the authentication activity from [fragment] and suspends until it returns its result.
 * Made while the fragment is constructed, as activity result launchers require.
 */
class AuthLauncher(fragment: Fragment) {
    private val requester = ActivityResultRequester(fragment)

    suspend fun launch(input: Intent): ActivityResult = requester.launch(input)
}

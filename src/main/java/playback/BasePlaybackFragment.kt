package playback

import base.BaseFragment

/**
 * The base of the player screen's fragment (VideoPlayerFragment).
 */
open class BasePlaybackFragment : BaseFragment()

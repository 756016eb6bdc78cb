/*
 * Declares a concrete subclass of PlatformDetailsBaseFragment that adds no members or overrides.
 */
package tv.accedo.one.app.diagnostic

import diagnostics.PlatformDetailsBaseFragment

class PlatformDetailsFragment : PlatformDetailsBaseFragment()

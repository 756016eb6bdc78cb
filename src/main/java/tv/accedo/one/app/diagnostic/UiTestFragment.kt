/*
 * Declares a concrete subclass of UiTestBaseFragment that adds no members or overrides.
 */
package tv.accedo.one.app.diagnostic

import diagnostics.UiTestBaseFragment

class UiTestFragment : UiTestBaseFragment()

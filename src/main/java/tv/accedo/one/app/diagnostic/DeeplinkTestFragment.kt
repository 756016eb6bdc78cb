/*
 * Declares a concrete subclass of DeeplinkTestBaseFragment that adds no members or overrides.
 */
package tv.accedo.one.app.diagnostic

import diagnostics.DeeplinkTestBaseFragment

class DeeplinkTestFragment : DeeplinkTestBaseFragment()

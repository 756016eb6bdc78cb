/*
 * Declares a concrete subclass of IapTestBaseFragment that adds no members or overrides.
 */
package tv.accedo.one.app.diagnostic

import diagnostics.IapTestBaseFragment

class IAPTestFragment : IapTestBaseFragment()

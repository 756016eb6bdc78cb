/*
 * Declares a concrete subclass of PageViewTestBaseFragment that adds no members or overrides.
 */
package tv.accedo.one.app.diagnostic

import diagnostics.PageViewTestBaseFragment

class PageViewTestFragment : PageViewTestBaseFragment()

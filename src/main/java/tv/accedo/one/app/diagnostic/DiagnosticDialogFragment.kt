/*
 * Declares a concrete subclass of DiagnosticBaseDialogFragment that adds no members or overrides.
 */
package tv.accedo.one.app.diagnostic

import diagnostics.DiagnosticBaseDialogFragment

class DiagnosticDialogFragment : DiagnosticBaseDialogFragment()

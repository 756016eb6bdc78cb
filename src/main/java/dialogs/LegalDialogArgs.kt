package dialogs

import tv.accedo.one.app.dialogs.OneLegalDialogFragmentArgs

/** The terms dialog's arguments (mode DISPLAY or CONFIRM), under the name the dialog reads them by. */
typealias LegalDialogArgs = OneLegalDialogFragmentArgs

package args

/** Registration takes the same arguments as login: where the flow came from and what it is for. */
typealias RegistrationArgs = app.login.LoginFragmentArgs

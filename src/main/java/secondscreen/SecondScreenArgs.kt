package secondscreen

/** Second-screen login takes the same arguments as login: where the flow came from and what it is for. */
typealias SecondScreenArgs = app.login.LoginFragmentArgs

typealias SecondScreenLoginFragmentArgs = app.login.LoginFragmentArgs

package tv.accedo.one.app.authentication

import android.app.Application
import account.ValidationException
import app.result.Result
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.accedo.one.app.authentication.pages.deleteuser.DeleteUserAccountViewModel
import tv.accedo.one.app.authentication.pages.login.LoginViewModel
import tv.accedo.one.app.authentication.pages.login.tve.integrated.TveIntegratedLoginProvidersViewModel
import tv.accedo.one.app.authentication.pages.login.tve.integrated.TveIntegratedLoginViewModel.LoginState
import tv.accedo.one.app.authentication.pages.login.tve.integrated.TveIntegratedLoginWebViewViewModel
import tv.accedo.one.app.authentication.pages.login.tve.integrated.TveIntegratedLoginProvidersViewModel.State as ProvidersState
import tv.accedo.one.app.authentication.pages.login.LoginViewModel.LoginAction
import tv.accedo.one.app.authentication.pages.register.RegistrationViewModel
import tv.accedo.one.app.authentication.pages.register.RegistrationViewModel.RegistrationAction
import tv.accedo.one.app.authentication.pages.secondscreenlogin.SecondScreenLoginViewModel
import tv.accedo.one.app.authentication.pages.secondscreenlogin.SecondScreenLoginViewModel.LoginUiState
import java.time.Duration
import javax.inject.Provider

/** The sign-in jobs through their view models against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInJobsTest {
    /**
     * AuthBackend starts its server when it is built, so each test instance gets a fresh backend.
     */
    private val backend = AuthBackend(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = backend.stop()

    /**
     * Wraps plain strings as JSON primitives keyed by field, the shape the form actions take.
     */
    private fun values(vararg pairs: Pair<String, String>) = pairs.associate { it.first to JsonPrimitive(it.second) }

    private fun login(email: String, password: String): Result {
        val viewModel = LoginViewModel(backend.authRepository, backend.authUiRepository, backend.userDataStore)
        val results = mutableListOf<Result>()
        // observeForever records every emission, since the test has no lifecycle owner.
        viewModel.uiState.observeForever { results += it }
        // The first Success is the loaded form; the request is dispatched only after it.
        backend.awaitMain { results.lastOrNull() is Result.Success }
        viewModel.dispatch(LoginAction.RequestLogin(values("email" to email, "password" to password)))
        // Clearing drops the form's Success, so the next wait sees only the outcome of the
        // request.
        results.clear()
        backend.awaitMain { results.lastOrNull().let { it is Result.Success || it is Result.Failure } }
        // If neither outcome arrives within ten seconds, the list is empty and last() throws
        // NoSuchElementException.
        return results.last()
    }

    @Test
    fun `login with the right password signs in, a wrong one shows the server's message`() {
        // A refusal arrives as a Failure whose reason is a ValidationException holding the
        // server's messages keyed by field.
        val wrong = (login("user@example.com", "wrong") as Result.Failure).error.reason as ValidationException
        assertEquals(listOf("Wrong e-mail or password"), wrong.response.error.validation["password"])
        assertFalse(backend.userDataStore.isLoggedIn())

        // A successful sign-in carries metadata of type "success".
        assertEquals("success", (login("user@example.com", "password") as Result.Success).data.metadata.type)
        assertTrue(backend.userDataStore.isLoggedIn())
    }

    @Test
    fun `registration with an empty required field shows the form's validation message`() {
        val viewModel = RegistrationViewModel(backend.authRepository, backend.authUiRepository, backend.userDataStore)
        val results = mutableListOf<Result?>()
        viewModel.uiState().observeForever { results += it }
        backend.awaitMain { results.lastOrNull() is Result.Success }
        // An empty e-mail with a password makes the server report the e-mail as required.
        viewModel.dispatch(RegistrationAction.RequestRegister(values("email" to "", "password" to "secret123")))
        results.clear()
        backend.awaitMain { results.lastOrNull().let { it is Result.Success || it is Result.Failure } }
        val empty = (results.last() as Result.Failure).error.reason as ValidationException
        assertEquals(listOf("E-mail is required"), empty.response.error.validation["email"])

        // A refusal with an error status carries the server's message the same way.
        viewModel.dispatch(RegistrationAction.RequestRegister(values("email" to "user@example.com", "password" to "secret123")))
        results.clear()
        // Only a Failure ends this wait, since the e-mail is already registered.
        backend.awaitMain { results.lastOrNull() is Result.Failure }
        val refusal = (results.last() as Result.Failure).error.reason as ValidationException
        assertEquals(listOf("This e-mail is already registered"), refusal.response.error.validation["email"])
    }

    @Test
    fun `second-screen login signs in once the code is used elsewhere`() {
        // The time provider reads the real clock here, so the issued code is still current.
        val viewModel = SecondScreenLoginViewModel(backend.authRepository, backend.userDataStore, Provider { System.currentTimeMillis() })
        backend.awaitMain { viewModel.state.value is LoginUiState.EntryCodeArrived }
        val code = (viewModel.state.value as LoginUiState.EntryCodeArrived).data.codeEntry.code
        assertTrue(backend.server.state.completeSecondScreenCode(code, "user@example.com"))
        // A five-second step lets delayed tasks of the view model run on each round without
        // waiting in real time.
        backend.awaitMain(Duration.ofSeconds(5)) { viewModel.state.value == LoginUiState.LoginSucceededState }
        assertEquals(LoginUiState.LoginSucceededState, viewModel.state.value)
        assertTrue(backend.userDataStore.isLoggedIn())
    }

    @Test
    fun `second-screen codes that keep expiring end in the expired state after five codes`() {
        // With the time provider fixed at Long.MAX_VALUE, the test expects the view model to end
        // in ExpiredState.
        val viewModel = SecondScreenLoginViewModel(backend.authRepository, backend.userDataStore, Provider { Long.MAX_VALUE })
        backend.awaitMain { viewModel.state.value == LoginUiState.ExpiredState }
        assertEquals(LoginUiState.ExpiredState, viewModel.state.value)
        // Exactly five codes are issued on the server before the view model gives up.
        assertEquals(5, backend.server.state.secondScreenCodes.size)
    }

    @Test
    fun `TV-provider login through the provider's page signs in`() {
        val providers = TveIntegratedLoginProvidersViewModel(backend.tveAuthRepository, backend.userDataStore)
        providers.loadProviders()
        backend.awaitMain { providers.state.value is ProvidersState.Loaded }
        // provider-1 is the provider whose code is authorized below.
        assertTrue((providers.state.value as ProvidersState.Loaded).providers.any { it.id == "provider-1" })

        val viewModel = TveIntegratedLoginWebViewViewModel(backend.tveAuthRepository, backend.userDataStore)
        viewModel.fetchRedirect("provider-1")
        backend.awaitMain { viewModel.state.value is LoginState.RedirectReady }
        val redirect = (viewModel.state.value as LoginState.RedirectReady).redirect
        // The stand-in portal page signs the code in and redirects back with one_status=success.
        assertTrue(backend.server.state.authorizeTveCode(redirect.authorizationCode, "viewer", "provider-1"))
        // Keeps the redirect target up to "/tve/" and reports the done URL as loaded, as the web
        // view would once the portal redirects back.
        viewModel.onUrlLoaded("${redirect.targetUrl.substringBefore("/tve/")}/tve/done?one_status=success")
        backend.awaitMain { viewModel.state.value == LoginState.SuccessState }
        assertEquals(LoginState.SuccessState, viewModel.state.value)
        assertTrue(backend.userDataStore.isLoggedIn())

        // Loading the providers again once signed in gives LoggedIn instead of a list.
        providers.loadProviders()
        backend.awaitMain { providers.state.value == ProvidersState.LoggedIn }
        assertEquals(ProvidersState.LoggedIn, providers.state.value)
    }

    @Test
    fun `deleting the account clears the stored user`() {
        // Deletion needs a signed-in user; the login result itself is not checked.
        login("user@example.com", "password")
        val viewModel = DeleteUserAccountViewModel(backend.userRepository, backend.authRepository, backend.userDataStore)
        viewModel.deleteAccount()
        backend.awaitMain { viewModel.state.value == DeleteUserAccountViewModel.State.FINISHED }
        assertEquals(DeleteUserAccountViewModel.State.FINISHED, viewModel.state.value)
        assertFalse(backend.userDataStore.isLoggedIn())
        // The user is gone from the server, not only from local storage.
        assertEquals(null, backend.server.state.user("user@example.com"))
    }

    @Test
    fun `logging out clears the stored user`() = runBlocking {
        login("user@example.com", "password")
        backend.authRepository.logout()
        assertFalse(backend.userDataStore.isLoggedIn())
    }
}

package account

import tv.accedo.one.core.model.components.AuthenticationComponent

/**
 * A sign-in or registration the server refused with an error status and a form answer: its field
 * messages (`error.validation`) or its general [AuthenticationComponent.Metadata.message].
 */
class ValidationException(val response: AuthenticationComponent.Metadata, cause: Throwable? = null) :
    Exception(response.message, cause)

package tv.accedo.one.core.network

/**
 * Why a call failed, as NetworkResponseHandler maps it from the response or the exception.
 */
enum class NetworkErrorCodes {
    NO_CODE,
    NO_CONNECTION,
    TIMEOUT,
    SERVER_ERROR,
    NOT_FOUND,
    CONFLICT,
    PRECONDITION_FAILED,
    ENTITLEMENT_REQUIRED,
    GEO_BLOCKED,
    DEVICE_CONCURRENCY,
    AUTHENTICATION_REQUIRED,
    OTHER,
}

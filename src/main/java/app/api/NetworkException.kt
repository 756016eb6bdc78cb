/*
 * Carries a NetworkErrorCodes value with the cause; getOrThrow throws it for failures.
 */
package app.api

import tv.accedo.one.core.network.NetworkErrorCodes

class NetworkException(val errorCode: NetworkErrorCodes, reason: Throwable?) : Exception(reason)

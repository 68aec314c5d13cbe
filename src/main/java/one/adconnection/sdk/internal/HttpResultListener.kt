/*
 * Outcome of an HttpRequestTask: the response body on success, or a message on failure.
 */
package one.adconnection.sdk.internal

interface HttpResultListener {
    fun onSuccess(data: String?)

    fun onFailure(errorMsg: String?)
}

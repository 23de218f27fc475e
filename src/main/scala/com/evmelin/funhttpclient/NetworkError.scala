package com.evmelin.funhttpclient

/**
 * Represents an error that happened on the network layer.
 */
case class NetworkError(inner: Throwable)

package com.evmelin.funhttpclient

import scala.concurrent.Future
import spray.http.HttpRequest
import spray.http.HttpResponse

/**
 * Sends requests for `HttpOps.request`. The library's caller hands in an implementation.
 */
trait HttpDriver {
  /** The Future fails when the request can't be sent. */
  def execute(r: HttpRequest): Future[HttpResponse]
}

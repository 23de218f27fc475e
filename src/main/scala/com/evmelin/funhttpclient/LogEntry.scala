/*
 * Records one request and its start time; the two factories fix completed as true with a duration
 * for successes, or false with none for failures.
 */
package com.evmelin.funhttpclient

import com.twitter.util.{Duration, Time}
import spray.http.HttpRequest

case class LogEntry private (
  request: HttpRequest,
  initiationTime: Time,
  completed: Boolean,
  duration: Option[Duration]
)

object LogEntry {
  def apply(r: HttpRequest, initiationTime: Time, duration: Duration): LogEntry = {
    new LogEntry(r, initiationTime, true, Some(duration))
  }
  def failed(r: HttpRequest, initiationTime: Time): LogEntry = {
    new LogEntry(r, initiationTime, false, None)
  }
}

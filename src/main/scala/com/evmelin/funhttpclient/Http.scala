package com.evmelin.funhttpclient

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scalaz._
import scalaz.Scalaz._

/**
  * A data type representing async Http operations.  It's essentially a wrapper
  * around an `EitherT` over a request-logging `WriterT` of `Future`, with some
  * methods that delegate to the instances defined in `HttpInstances` for the
  * sake of convenience.
  */
case class Http[E, A] private[funhttpclient] (
  run: EitherT[({ type X[Y] = WriterT[Future, Vector[LogEntry], Y] })#X, E, A]
) extends HttpInstances {
  /**
   * Runs the EitherT layer and then the WriterT layer. The log is returned even when the result is
   * a left.
   */
  private[funhttpclient] def unwrap: Future[(RequestLog, E \/ A)] = run.run.run

  def asFutureWithLog: Future[(RequestLog, E \/ A)] = unwrap
  def asFuture: Future[E \/ A] = asFutureWithLog.map(_._2)
  def asFutureEither: Future[Either[E, A]] = asFuture.map(_.toEither)
  /**
   * A left becomes a failed Future, so the request log is lost to the caller.
   */
  def asFutureThrowable(implicit evidence: E <:< Throwable): Future[A] = asFutureEither flatMap {
    case Left(error) => Future.failed(evidence(error))
    case Right(a) => Future.successful(a)
  }
  def asFutureOption: Future[Option[A]] = asFuture map (_.toOption)

  def flatMap[B](f: A => Http[E, B]): Http[E, B] = monad[E].bind(this)(f)
  /**
   * Goes through point, so applying f adds no log entry.
   */
  def map[B](f: A => B): Http[E, B] = flatMap { a => httpOps.async(f(a)) }
  def andThen[B](fb: Http[E, B]): Http[E, B] = flatMap { _ => fb }

  def handleError(f: E => Http[E, A]): Http[E, A] = monadError[E].handleError(this)(f)
  /**
   * Only the left side changes. The log and any right value pass through unchanged.
   */
  def mapError[EE](f: E => EE): Http[EE, A] = Http(run.leftMap(f))

  val httpOps: HttpOps[E] = HttpOps[E]
}

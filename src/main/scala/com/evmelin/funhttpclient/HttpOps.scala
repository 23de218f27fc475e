/*
 * Builds Http computations from pure values, log entries, errors and Futures, and chains them so
 * request logs accumulate in sequence order. request combines these: it runs the driver's future,
 * turns any exception into a NetworkError Left, then logs a failed entry and re-raises, or logs a
 * completed entry with elapsed time and returns the response.
 */
package com.evmelin.funhttpclient

import com.twitter.util.{Time, Stopwatch}
import scalaz._
import scalaz.Scalaz._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.Promise
import scala.util.Failure
import scala.util.Success
import spray.http.HttpRequest
import spray.http.HttpResponse

/** Operations for building computations of the `Http` data type. */
trait HttpOps[E] extends HttpInstances {

  def unit[A](a: A): Http[E, A] = {
    // Empty log with a Right value.
    val w = WriterT(Future.successful((Vector[LogEntry](), a.right[E])))
    Http(EitherT[W, E, A](w))
  }

  def async[A](a: => A): Http[E, A] = Monad[({ type X[Y] = Http[E, Y] })#X].point(a)

  def trace(entry: LogEntry): Http[E, Unit] = {
    // A Right unit whose log holds exactly this entry, appended after earlier logs when chained.
    val w = ().right[E].pure[W] :++> Vector(entry)
    Http(EitherT[W, E, Unit](w))
  }

  def raiseError[A](e: E): Http[E, A] = {
    monadError[E].raiseError(e)
  }

  def liftFutureHandle[A](fut: Future[A])(f: PartialFunction[Throwable, Http[E, A]]): Http[E, A] = {
    val promise = Promise[Http[E, A]]()
    // A failure not matched by f fails the promise, so the Http's Future fails rather than
    // yielding a Left.
    fut.onComplete {
      case Success(v) => promise.success(unit(v))
      case Failure(e) =>
        if (f.isDefinedAt(e)) {
          promise.success(f(e))
        } else {
          promise.failure(e)
        }
    }
    // join flattens the nested Future, keeping the log and result of the Http chosen above.
    fromFuture(promise.future.map(_.unwrap).join)
  }

  def liftFuture[A](fut: Future[A]): Http[E, A] = liftFutureHandle(fut)(PartialFunction.empty)

  def map2[A, B, C](ha: Http[E, A], hb: Http[E, B])(f: (A, B) => C): Http[E, C] = {
    ha.flatMap { a =>
      hb.flatMap { b => unit(f(a, b)) }
    }
  }

  def sequence[A](hs: Seq[Http[E, A]]): Http[E, Seq[A]] = {
    // foldRight keeps input order; an empty Seq gives unit(Seq.empty).
    hs.foldRight(unit(Seq.empty[A]))(map2(_, _)(_ +: _))
  }

  private def fromFuture[A](fut: Future[(RequestLog, E \/ A)]): Http[E, A] = {
    val w = WriterT[Future, RequestLog, E \/ A](fut)
    Http(EitherT[W, E, A](w))
  }
}

object HttpOps extends HttpInstances {

  def apply[E] = new HttpOps[E] {}

  /**
    * Creates a computation for a full request/response cycle.
    */
  def request(r: HttpRequest)(client: HttpDriver): Http[NetworkError, HttpResponse] = {
    val httpOps = HttpOps[NetworkError]
    import httpOps._

    // Captured before execute so the entry records start time and the stopwatch measures the full
    // call.
    val now = Time.now
    val elapsed = Stopwatch.start()
    liftFutureHandle(client.execute(r)) {
      // Matches every Throwable, so each failure becomes a NetworkError Left.
      case e: Throwable => raiseError(NetworkError(e))
    } handleError {
      case e: NetworkError =>
        trace(LogEntry.failed(r, now)) andThen raiseError(e)
    } flatMap { response: HttpResponse =>
      trace(LogEntry(r, now, elapsed())) map { _ => response }
    }
  }
}

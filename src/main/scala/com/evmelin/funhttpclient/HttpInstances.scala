/*
 * Supplies scalaz Monad and MonadError instances for Http by delegating to the
 * EitherT-over-WriterT-over-Future stack it wraps: point lifts a value into that stack, bind
 * unwraps with run, flatMaps and rewraps, and error raising and handling use EitherT's MonadError.
 * Each call to monad or monadError builds a fresh instance.
 */
package com.evmelin.funhttpclient

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.language.higherKinds
import scalaz._
import scalaz.Scalaz._

trait HttpInstances {

  type RequestLog = Vector[LogEntry]
  type W[A] = WriterT[Future, RequestLog, A]
  type D[E, A] = EitherT[W, E, A]

  type H[E, A] = Http[E, A]

  implicit def monad[E]: MonadInstance[E] = new MonadInstance[E] {}

  implicit def monadError[E]: MonadErrorInstance[E] = new MonadErrorInstance[E] {}

  trait MonadInstance[E] extends Monad[({ type X[Y] = Http[E, Y] })#X] {
    type H0[A] = H[E, A]
    type D0[A] = D[E, A]

    /**
     * Needed implicitly so eitherTMonad and point on D0 can be derived; log entries concatenate as
     * a Vector monoid.
     */
    implicit val writerTMonad = WriterT.writerTMonad[Future, RequestLog]

    implicit val eitherTMonad = EitherT.eitherTMonad[D0, E]

    override def point[A](a: => A): Http[E, A] = {
      Http[E, A](a.point[D0])
    }

    override def bind[A, B](fa: H0[A])(f: A => H0[B]): H0[B] = {
      Http(fa.run flatMap { a => f(a).run })
    }
  }

  trait MonadErrorInstance[E] extends MonadError[H, E] with MonadInstance[E] {
    override def raiseError[A](e: E): Http[E, A] = Http(e.raiseError[D, A])

    override def handleError[A](fa: Http[E, A])(f: E => Http[E, A]): Http[E, A] = {
      // Only Left values of E reach f; a failed underlying Future is not caught here.
      Http(MonadError[D, E].handleError(fa.run) { e => f(e).run })
    }
  }
}

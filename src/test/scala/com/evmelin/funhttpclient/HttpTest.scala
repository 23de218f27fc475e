/*
 * Tests the Http combinators from HttpOps by building an Http value, running it with
 * asFutureWithLog or another as-Future form, and comparing the log vector and the disjunction it
 * yields. Helpers build fixed log entries, so logs compare with equals, and a stub driver answers
 * requests without a network. Each result is awaited for at most five seconds.
 */
package com.evmelin.funhttpclient

import com.twitter.util.Time
import org.junit.Assert._
import org.junit.Test
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scalaz._
import spray.http.{HttpRequest, HttpResponse}

class HttpTest {
  val ops = HttpOps[String]

  def await[T](f: Future[T]): T = Await.result(f, 5.seconds)
  /**
   * Await.ready does not throw when the Future has failed, so value.get.failed.get can take out
   * the Throwable; it throws instead if the Future succeeded.
   */
  def failure(f: Future[_]): Throwable = Await.ready(f, 5.seconds).value.get.failed.get
  def run[E, A](h: Http[E, A]) = await(h.asFutureWithLog)
  /**
   * Each entry is a failed entry stamped Time.epoch, so entries built here equal those that step
   * logs, unlike entries from a timed request.
   */
  def entries(paths: String*) = paths.map(p => LogEntry.failed(HttpRequest(uri = p), Time.epoch)).toVector
  /**
   * Logs one fixed entry through trace and then yields n, so a test checks both log order and
   * value; step("/a", 1) logs /a and yields 1.
   */
  def step(path: String, n: Int) = ops.trace(entries(path).head).map(_ => n)
  def driver(answer: HttpRequest => Future[HttpResponse]) = new HttpDriver { def execute(r: HttpRequest) = answer(r) }

  @Test def requestThatSucceedsLogsACompletedEntry(): Unit = {
    val req = HttpRequest(uri = "/ok")
    val (log, result) = run(HttpOps.request(req)(driver(r => Future.successful(HttpResponse(entity = r.uri.toString)))))
    assertEquals(\/-(HttpResponse(entity = "/ok")), result)
    assertEquals(Vector((req, true)), log.map(e => (e.request, e.completed)))
    assertTrue(log.head.duration.isDefined)
  }

  @Test def requestThatFailsGivesANetworkErrorAndAFailedEntry(): Unit = {
    val req = HttpRequest(uri = "/down")
    val boom = new RuntimeException("down")
    val (log, result) = run(HttpOps.request(req)(driver(_ => Future.failed(boom))))
    assertEquals(-\/(NetworkError(boom)), result)
    // The expected entry reuses the logged initiationTime, because the test cannot know when the
    // request began.
    assertEquals(Vector(LogEntry.failed(req, log.head.initiationTime)), log)
  }

  @Test def chainingConcatenatesLogsInOrder(): Unit = {
    // /a yields 1 and /b yields 2; andThen drops that 2, and map2 adds 3 and 4 to give 7, with the
    // logs joined as /a, /b, /c, /d.
    val chained = step("/a", 1).flatMap(n => step("/b", n + 1)) andThen ops.map2(step("/c", 3), step("/d", 4))(_ + _)
    assertEquals((entries("/a", "/b", "/c", "/d"), \/-(7)), run(chained))
    assertEquals((entries("/e", "/f"), \/-(Seq(5, 6))), run(ops.sequence(Seq(step("/e", 5), step("/f", 6)))))
    assertEquals((Vector(), \/-(Seq())), run(ops.sequence(Seq.empty[Http[String, Int]])))
  }

  @Test def aLeftShortCircuits(): Unit = {
    var called = false
    // The test expects the left from raiseError to skip the flatMap function, so called stays
    // false and only /a is logged.
    val chained = step("/a", 1) andThen ops.raiseError[Int]("bad") flatMap { n => called = true; step("/b", n) }
    assertEquals((entries("/a"), -\/("bad")), run(chained))
    assertFalse(called)
  }

  @Test def handleErrorRunsOnlyOnALeftAfterTheFailingLog(): Unit = {
    val recover = (e: String) => step("/r", e.length)
    // "bad" has length 3, so recovery logs /r after /a and yields 3; on a right, recover never
    // runs and 1 is kept.
    assertEquals((entries("/a", "/r"), \/-(3)), run((step("/a", 1) andThen ops.raiseError[Int]("bad")).handleError(recover)))
    assertEquals((entries("/a"), \/-(1)), run(step("/a", 1).handleError(recover)))
  }

  @Test def mapErrorChangesOnlyTheLeft(): Unit = {
    assertEquals((entries("/a"), -\/(3)), run((step("/a", 1) andThen ops.raiseError[Int]("bad")).mapError(_.length)))
    assertEquals((entries("/a"), \/-(1)), run(step("/a", 1).mapError(_.length)))
  }

  @Test def liftFutureHandleRecoversWhatItCovers(): Unit = {
    val recovered = ops.liftFutureHandle(Future.failed[Int](new IllegalStateException("x"))) {
      case e: IllegalStateException => step("/r", 1) andThen ops.raiseError(e.getMessage)
    }
    assertEquals((entries("/r"), -\/("x")), run(recovered))
    assertEquals((Vector(), \/-(2)), run(ops.liftFuture(Future.successful(2))))
  }

  @Test def uncoveredFailuresFailTheFuture(): Unit = {
    val boom = new RuntimeException("x")
    // The partial function matches only IllegalStateException, so the RuntimeException stays a
    // failed Future instead of becoming a left.
    assertSame(boom, failure(ops.liftFutureHandle(Future.failed[Int](boom)) { case _: IllegalStateException => ops.unit(0) }.asFuture))
    assertSame(boom, failure(ops.liftFuture(Future.failed[Int](boom)).asFuture))
  }

  @Test def runningGivesTheMatchingForms(): Unit = {
    val (right, left) = (ops.unit(1), ops.raiseError[Int]("bad"))
    assertEquals((\/-(1), -\/("bad")), (await(right.asFuture), await(left.asFuture)))
    assertEquals((Right(1), Left("bad")), (await(right.asFutureEither), await(left.asFutureEither)))
    // asFutureOption turns a left into None and drops the error value.
    assertEquals((Some(1), None), (await(right.asFutureOption), await(left.asFutureOption)))
    val boom = new RuntimeException("x")
    assertEquals(1, await(HttpOps[Throwable].unit(1).asFutureThrowable))
    assertSame(boom, failure(HttpOps[Throwable].raiseError[Int](boom).asFutureThrowable))
  }
}

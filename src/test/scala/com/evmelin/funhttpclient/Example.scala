package com.evmelin.funhttpclient

import akka.actor.ActorSystem
import scala.concurrent.Await
import scala.concurrent.duration._
import spray.client.pipelining._
import spray.http.HttpRequest

/** Sends a GET to each URL given as an argument, then prints that request's log and its result. */
object Example {
  def main(args: Array[String]): Unit = {
    implicit val system = ActorSystem("example")
    import system.dispatcher
    val driver = new HttpDriver {
      val pipeline = sendReceive
      def execute(r: HttpRequest) = pipeline(r)
    }
    for (url <- args) {
      val (log, result) = Await.result(HttpOps.request(Get(url))(driver).asFutureWithLog, 2.minutes)
      log foreach println
      println(result.fold(e => s"failed: $e", r => s"${r.status}, ${r.entity.data.length} bytes"))
    }
    system.shutdown()
  }
}

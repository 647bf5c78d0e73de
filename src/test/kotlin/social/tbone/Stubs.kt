package social.tbone

import java.net.ServerSocket

/** Starts a stand-in from stubs/ on a free 127.0.0.1 port and stops it when closed. */
class StubServer(script: String) : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    private val process: Process = ProcessBuilder("python3", "stubs/$script", port.toString())
        .redirectErrorStream(true).start()

    init {
        // The stand-in prints one line once it listens.
        check(process.inputStream.bufferedReader().readLine()?.contains("127.0.0.1") == true) { "$script did not start" }
    }

    override fun close() {
        process.destroy()
    }
}

const val PRIV_A = "0000000000000000000000000000000000000000000000000000000000000001"
const val PUB_A = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
const val PRIV_B = "0000000000000000000000000000000000000000000000000000000000000002"
const val PUB_B = "c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5"

/*
 * Lets a launch pass an app kind and a file list to an instance already running, over a loopback
 * TCP port derived from the user name. handOff is the client side and listen the server side; both
 * use the line protocol described on the object. The listener's daemon thread parses one
 * connection at a time and posts each request to the Swing event thread.
 */
package app.moa.desktop

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

import javax.swing.SwingUtilities

/**
 * 이미 실행 중인 인스턴스에 열 문서를 넘긴다.
 * 프로토콜: 클라이언트가 "MOA-OFFICE-1"을 보내면 "OK", 이어 선택적 "APP <종류>",
 * 그리고 "FILE <경로>" 줄들, 마지막에 "END" → 서버가 "DONE"으로 답하고 UI 스레드에서 요청을 처리.
 */
object SingleInstance {
    private const val MAGIC = "MOA-OFFICE-1"
    /**
     * Masking hashCode with 0x3FF gives 0 to 1023, so each user maps to a port from 47000 to
     * 48023; two user names can map to the same port.
     */
    private val port = 47000 + ((System.getProperty("user.name") ?: "moa").hashCode() and 0x3FF)
    private var server: ServerSocket? = null

    /** 이미 실행 중인 인스턴스에 요청을 전달하고, 성공하면 true. */
    fun handOff(app: String?, files: List<File>): Boolean = try {
        // Connect waits up to 700 ms and each read up to 1500 ms; any failure, including no
        // listener, reaches the catch and returns false.
        Socket().use {
            it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 700)
            it.soTimeout = 1500
            val out = PrintWriter(OutputStreamWriter(it.getOutputStream(), Charsets.UTF_8), true)
            val inp = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
            out.println(MAGIC)
            if (inp.readLine() != "OK") {
                false
            } else {
                if (app != null) out.println("APP $app")
                files.forEach { f -> out.println("FILE ${f.absolutePath}") }
                out.println("END")
                inp.readLine() == "DONE"
            }
        }
    } catch (_: Exception) {
        false
    }

    /** 루프백 포트에 서버 소켓을 바인드하고 요청을 받는 데몬 스레드를 시작. 바인드에 실패하면 아무것도 하지 않음. */
    fun listen(onRequest: (app: String?, files: List<File>) -> Unit) {
        // reuseAddress is off and the backlog is 8; when the bind throws, listen returns without
        // starting a thread or setting server.
        val ss = try {
            ServerSocket().apply {
                reuseAddress = false
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
            }
        } catch (e: Exception) {
            return // 바인드 실패: 포트가 이미 사용 중
        }
        server = ss
        Thread({
            while (!ss.isClosed) {
                val sock = try { ss.accept() } catch (_: Exception) { break }
                try {
                    sock.use {
                        it.soTimeout = 3000
                        val inp = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
                        val out = PrintWriter(OutputStreamWriter(it.getOutputStream(), Charsets.UTF_8), true)
                        // A connection whose first line is not MAGIC is closed without any reply.
                        if (inp.readLine() != MAGIC) return@use
                        out.println("OK")
                        var app: String? = null
                        val files = mutableListOf<File>()
                        while (true) {
                            val l = inp.readLine() ?: break
                            if (l == "END") break
                            // An APP value outside the five known kinds becomes null and replaces
                            // any earlier APP line; FILE paths that are not existing regular files
                            // are dropped.
                            if (l.startsWith("APP ")) app = l.removePrefix("APP ").trim().lowercase()
                                .takeIf { it in setOf("hwp", "word", "sheet", "slide", "pdf") }
                            if (l.startsWith("FILE ")) File(l.removePrefix("FILE ")).takeIf { f -> f.isFile }?.let { f -> files += f }
                            // Reading stops once more than 50 files are collected, so at most 51
                            // are passed on.
                            if (files.size > 50) break
                        }
                        // DONE is sent before onRequest runs, and the callback is queued on the
                        // Swing event thread, so the client never waits on the UI.
                        out.println("DONE")
                        val a = app
                        SwingUtilities.invokeLater { onRequest(a, files) }
                    }
                } catch (_: Exception) { /* 잘못된 요청은 무시하고 계속 대기 */ }
            }
        }, "moa-single-instance").apply { isDaemon = true }.start()
    }
}

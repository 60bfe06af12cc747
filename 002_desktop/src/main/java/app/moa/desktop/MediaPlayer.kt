/*
 * Plays media embedded in a document: non-video wav/aif/aiff/au data goes to one shared Java Sound
 * Clip, and other known audio/video types are written to a temp file and opened with the desktop's
 * default program. The clip and playing fields are the only state, and play calls stop first, so at most
 * one Clip is ever open.
 */
package app.moa.desktop

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File

/** 문서 안의 오디오/비디오 재생. 자바가 여는 오디오는 Clip 으로, 나머지는 시스템 기본 프로그램으로 연다. */
object MediaPlayer {
    private var clip: javax.sound.sampled.Clip? = null
    private var playing: SMedia? = null
    private val externalExts = setOf(
        "wav", "aif", "aiff", "au", "mp3", "m4a", "aac", "wma", "ogg", "oga", "flac", "mid", "midi",
        "mp4", "m4v", "mov", "avi", "wmv", "mpg", "mpeg", "mkv", "webm", "ogv", "3gp", "asf")

    fun stop() {
        clip?.let {
            try {
                it.stop(); it.close()
            } catch (e: Exception) {
            }
        }
        clip = null
        playing = null
    }

    /** 같은 미디어를 다시 누르면 멈춘다(토글). */
    fun play(m: SMedia, parent: java.awt.Component?) {
        // The toggle compares by identity, and playing is set only on the Clip path, so media
        // opened with an external program is opened again on every press.
        if (playing === m && clip?.isRunning == true) { stop(); return }
        stop()
        if (!m.video && m.ext.lowercase() in setOf("wav", "aif", "aiff", "au")) {
            try {
                val ais = javax.sound.sampled.AudioSystem.getAudioInputStream(
                    BufferedInputStream(ByteArrayInputStream(m.data)))
                val c = javax.sound.sampled.AudioSystem.getClip()
                c.open(ais)
                c.start()
                clip = c
                playing = m
                return
            } catch (e: Exception) {
                // 자바로 못 여는 오디오는 아래 시스템 프로그램 경로로 넘어간다.
            }
        }
        // 비디오(및 자바가 못 여는 오디오)는 임시 파일로 풀어 시스템 기본 프로그램으로 연다.
        try {
            // The suffix keeps the media's extension so the desktop can pick the associated
            // program, and deleteOnExit removes the file only when the JVM exits.
            require(m.ext.lowercase() in externalExts)
            val f = File.createTempFile("moa-media-", ".${m.ext.lowercase()}").apply { deleteOnExit() }
            f.writeBytes(m.data)
            java.awt.Desktop.getDesktop().open(f)
        } catch (e: Exception) {
            javax.swing.JOptionPane.showMessageDialog(parent,
                "이 컴퓨터에서 재생할 프로그램을 찾지 못했습니다.\n(${m.name})", "재생",
                javax.swing.JOptionPane.WARNING_MESSAGE)
        }
    }
}

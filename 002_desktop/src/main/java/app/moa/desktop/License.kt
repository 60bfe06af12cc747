/*
 * Manages the desktop app's license lifecycle. It reads signed license files from a per-user
 * location and a machine-wide location, verifies them with an Ed25519 key from a bundled
 * properties resource, and combines the result with flags stored in Preferences to produce a State
 * that decides whether editing is allowed. Activation, periodic online checks and deactivation
 * post JSON to the configured server, write the returned signed fields to the per-user file, and
 * record signed check timestamps so the app can run offline for seven days. Blocked,
 * stopped-partner and reminder flags are kept per serial, so state() must be read again after any
 * server call to see its effect.
 */
package app.moa.desktop

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ExecutionException
import java.util.prefs.Preferences
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.border.EmptyBorder

object License {

    /**
     * Loaded once from the classpath. If the resource is missing, the Properties stays empty and
     * every lookup falls back to its default.
     */
    private val cfg: Properties by lazy {
        Properties().also { p ->
            License::class.java.getResourceAsStream("/moa-license.properties")
                ?.use { p.load(it) }
        }
    }
    /**
     * A missing or non-numeric trialDays gives 0, which sends state() straight to TrialOver when
     * no license is present.
     */
    val TRIAL_DAYS: Int get() = cfg.getProperty("trialDays", "0").trim().toIntOrNull() ?: 0

    /**
     * Blank values count as absent, so config("x", "d") returns "d" both for a missing key and for
     * a key whose value is only spaces.
     */
    fun config(key: String, def: String): String = cfg.getProperty(key, "").trim().ifEmpty { def }
    /**
     * The moa.license.server system property overrides the bundled value. An empty result makes
     * activate refuse and checkOnline return NONE.
     */
    val server: String get() = System.getProperty("moa.license.server") ?: cfg.getProperty("server", "")
    /**
     * Read from cfg on every access. readLicense, activate and checkOnline all treat an empty key
     * as having no licensing configured.
     */
    private val publicKey: String get() = cfg.getProperty("publicKey", "")

    /**
     * Holds firstRun, remind.day and the per-serial grace, chk, blocked and ptr* entries used
     * throughout this object.
     */
    private val prefs = Preferences.userRoot().node("app/moa/desktop")
    /**
     * Uses APPDATA when it is set and ~/.config otherwise, with a Moa subfolder that is created on
     * every call.
     */
    private fun dir(): File = File(System.getenv("APPDATA") ?: (System.getProperty("user.home") + "/.config"), "Moa")
        .also { it.mkdirs() }
    /**
     * The per-user license file. activate and ptrCheckResult write it, and deactivate deletes it.
     */
    private val file: File get() = File(dir(), "license.properties")
    /**
     * The machine-wide file is defined only where ProgramData exists. This code reads it but never
     * writes it.
     */
    private val machineFile: File? get() =
        System.getenv("ProgramData")?.let { File(File(it, "Moa"), "license.properties") }

    /**
     * Builds a stable per-machine id. It reads the OS machine GUID through reg, ioreg or
     * /etc/machine-id, and falls back to user@computer name when that throws or finds nothing. It
     * then hashes the value with SHA-256 and keeps the first 16 bytes, giving 32 lowercase hex
     * characters. The id is computed once per process.
     */
    val machineId: String by lazy {
        val raw = try {
            when {
                System.getProperty("os.name").startsWith("Windows") -> {
                    val p = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                        .redirectErrorStream(true).start()
                    val out = p.inputStream.bufferedReader().readText()
                    // The output is read to the end before waitFor, so the child process never
                    // blocks on a full output pipe.
                    p.waitFor()
                    Regex("MachineGuid\\s+REG_SZ\\s+(\\S+)").find(out)?.groupValues?.get(1)
                }
                System.getProperty("os.name").startsWith("Mac") -> {
                    val p = ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                        .redirectErrorStream(true).start()
                    val out = p.inputStream.bufferedReader().readText()
                    p.waitFor()
                    Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"").find(out)?.groupValues?.get(1)
                }
                else -> java.io.File("/etc/machine-id").takeIf { it.exists() }?.readText()?.trim()
            }
        } catch (e: Exception) { null } ?: (System.getProperty("user.name") + "@" +
            (System.getenv("COMPUTERNAME") ?: "pc"))
        // Every signed payload includes this hash, so a license file copied to another PC fails
        // the machine comparison in readLicenseFile.
        java.security.MessageDigest.getInstance("SHA-256")
            .digest("moa-machine|$raw".toByteArray())
            .take(16).joinToString("") { "%02x".format(it) }
    }

    /**
     * Matches four dash-separated groups of eight uppercase hex digits, which is the form
     * normalize builds from 32 hex characters.
     */
    private val GUMROAD_RE = Regex("[0-9A-F]{8}(-[0-9A-F]{8}){3}")
    /**
     * Business and partner keys share one layout: three groups of five characters after their
     * prefix.
     */
    private val BIZ_RE = Regex("MOA-BIZ-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}")
    private val PTR_RE = Regex("MOA-PTR-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}")
    const val PTR_CONTACT = "partner@mail.example"
    const val BIZ_BUY_URL = "https://office.example/business/buy?product=office"

    fun isGumroad(serial: String): Boolean = GUMROAD_RE.matches(serial)
    fun isBiz(serial: String): Boolean = BIZ_RE.matches(serial)
    fun isPtr(serial: String): Boolean = PTR_RE.matches(serial)

    /**
     * Looks in the Preferences cache first, then in the first readable license file with a
     * matching serial. Returns an empty string when neither has a company.
     */
    fun ptrCompany(serial: String): String =
        prefs.get("ptr.co.$serial", null)
            ?: listOfNotNull(file, machineFile).filter { it.exists() }
                .mapNotNull { f -> runCatching { Properties().also { pr -> f.inputStream().use { pr.load(it) } } }.getOrNull() }
                .firstOrNull { it.getProperty("serial") == serial }
                ?.getProperty("company") ?: ""

    /**
     * ptrCheckResult stores the server's "suspended" or "ended" code here. While it is present,
     * state() reports a partner license as Revoked.
     */
    private fun ptrStop(serial: String): String? = prefs.get("ptrStop.$serial", null)

    /**
     * Turns a server error code into a localized message. An unknown or null code uses the
     * server's own message when there is one, and otherwise a generic text.
     */
    private fun ptrError(code: String?, fallback: String?): String = when (code) {
        "ended", "expired" -> I18n.t("파트너 체험이 끝났어요.") + "\n" +
            I18n.tf("정식 계약 문의: {0}", PTR_CONTACT)
        "suspended" -> I18n.t("파트너 체험이 정지되었어요.") + "\n" +
            I18n.tf("정식 계약 문의: {0}", PTR_CONTACT)
        "product" -> I18n.t("다른 제품의 체험 키예요. 이 프로그램에 맞는 키를 넣어 주세요.")
        "full" -> I18n.t("이 체험 키는 이미 다른 PC에 등록되어 있어요. 담당 파트너에게 문의해 주세요.")
        "rate" -> I18n.t("너무 많이 시도했어요. 1분 뒤 다시 해 주세요.")
        "unknown" -> I18n.t("등록되지 않은 제품 키예요. 다시 확인해 주세요.")
        else -> fallback ?: I18n.t("등록하지 못했습니다.")
    }

    /**
     * bizInfo returns null when there is no license or the serial is not a business key. It
     * returns Biz("", 0, 0) when no file with this serial has a company, and non-numeric seats or
     * used values become 0.
     */
    data class Biz(val company: String, val seats: Int, val used: Int)
    fun bizInfo(): Biz? {
        val l = readLicense() ?: return null
        if (!isBiz(l.serial)) return null
        val p = listOfNotNull(file, machineFile).filter { it.exists() }
            .mapNotNull { f -> runCatching { Properties().also { pr -> f.inputStream().use { pr.load(it) } } }.getOrNull() }
            .firstOrNull { it.getProperty("serial") == l.serial
                && it.getProperty("company") != null } ?: return Biz("", 0, 0)
        return Biz(p.getProperty("company", ""),
            p.getProperty("seats", "0").toIntOrNull() ?: 0,
            p.getProperty("used", "0").toIntOrNull() ?: 0)
    }

    /**
     * Copies company, seats and used into the per-user file after a successful check. This happens
     * only when the response has a company and the file still holds this serial. Read and write
     * errors are absorbed by runCatching.
     */
    private fun saveBizInfo(serial: String, body: String) {
        if (!isBiz(serial)) return
        val company = jsonField(body, "company") ?: return
        runCatching {
            // runCatching is inline, so these returns exit saveBizInfo itself and leave the file
            // untouched.
            if (!file.exists()) return
            val p = Properties().also { pr -> file.inputStream().use { pr.load(it) } }
            if (p.getProperty("serial") != serial) return
            p["company"] = company
            jsonField(body, "bizSeats")?.let { p["seats"] = it }
            jsonField(body, "bizUsed")?.let { p["used"] = it }
            file.outputStream().use { p.store(it, "Moa license") }
        }
    }

    /**
     * Produces a short code that is appended to the activation error message. Timeouts are tested
     * first. The proxy case is detected by "407" appearing in the message text. Any other type
     * gives "NET-" plus up to 20 characters of its class name, for example NET-IOException.
     */
    fun netCode(e: Throwable): String = when {
        e is java.net.http.HttpConnectTimeoutException ||
        e is java.net.http.HttpTimeoutException -> "NET-TIMEOUT"
        e is java.net.ConnectException -> "NET-CONNECT"
        e is java.net.UnknownHostException ||
        e.cause is java.net.UnknownHostException -> "NET-DNS"
        e is javax.net.ssl.SSLException -> "NET-TLS"
        (e.message ?: "").contains("407") -> "NET-PROXY-407"
        else -> "NET-" + e.javaClass.simpleName.take(20)
    }

    /**
     * A new client is built on each call, using the JVM default proxy selector so system proxy
     * settings apply. NO_PROXY is used only when no default selector exists.
     */
    fun http(connectSec: Long): java.net.http.HttpClient {
        val selector = java.net.ProxySelector.getDefault()
            ?: java.net.http.HttpClient.Builder.NO_PROXY
        return java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(connectSec))
            .proxy(selector)
            .build()
    }
    /**
     * True only when both the app language and the JVM default locale are Korean. It decides the
     * purchase link and whether the business-purchase link is shown.
     */
    fun koreanBuyer(): Boolean =
        I18n.isKo() && java.util.Locale.getDefault().language == "ko"

    /**
     * Hex-format keys and non-Korean users get the store link; everyone else gets the reseller
     * link.
     */
    fun buyUrl(serial: String?): String {
        if (serial != null && isGumroad(serial)) return "https://store.example/l/moaoffice"
        if (!koreanBuyer()) return "https://store.example/l/moaoffice"
        return "https://reseller.example"
    }

    /**
     * Known plan codes map to fixed labels. Any other code made of digits followed by M, such as
     * "6M", becomes a six-month event label. Anything else is returned unchanged.
     */
    fun planName(p: String): String = when (p) {
        "LIFE" -> "영구"
        "1Y" -> "1년"
        "3Y" -> "3년"
        "5Y" -> "5년"
        "24H" -> "24시간"
        "EVT" -> "학생·수험생 무료"
        "PTR" -> "파트너 체험"
        "3M" -> "3개월 (행사)"
        else -> Regex("(\\d+)M").matchEntire(p)?.let { it.groupValues[1] + "개월 (행사)" } ?: p
    }

    /**
     * Returns the trial start date, saving today on the first call. A stored value that cannot be
     * parsed is overwritten with today.
     */
    private fun firstRun(): LocalDate {
        val f = prefs.get("firstRun", null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (f != null) return f
        val now = LocalDate.now()
        prefs.put("firstRun", now.toString())
        return now
    }

    /**
     * Only Licensed and Trial allow editing (see canEdit). The other states produce view-only
     * texts in statusText and dialogs in showLocked.
     */
    sealed class State {
        data class Licensed(val serial: String, val plan: String, val activated: LocalDate, val expires: LocalDateTime?) : State()
        data class NeedCheck(val serial: String, val plan: String, val expires: LocalDateTime?) : State()
        data class Expired(val serial: String, val plan: String, val expires: LocalDateTime) : State()
        data class Revoked(val serial: String, val reason: String) : State()
        data class Trial(val daysLeft: Int) : State()
        object TrialOver : State()
    }

    /**
     * This text is signed by the server. Because it includes the serial and machineId, a check
     * signature is valid only for this key on this PC.
     */
    private fun checkPayload(serial: String, machine: String, checked: String) = "MOAC1|$serial|$machine|$checked"

    private fun blockedReason(serial: String): String? = prefs.get("blocked.$serial", null)
    /**
     * The reason is capped at 300 characters. A failed flush is ignored, so the entry may not yet
     * be on disk.
     */
    private fun block(serial: String, reason: String) {
        prefs.put("blocked.$serial", reason.take(300))
        runCatching { prefs.flush() }
    }
    private fun unblock(serial: String) { prefs.remove("blocked.$serial"); runCatching { prefs.flush() } }

    /**
     * The timestamp is stored only when the server signature verifies. The cache is then cleared
     * so the next state() call sees the new check immediately.
     */
    private fun saveCheck(serial: String, checked: String?, csig: String?) {
        if (checked.isNullOrEmpty() || csig.isNullOrEmpty()) return
        if (verify(checkPayload(serial, machineId, checked), csig)) {
            prefs.put("chk.$serial", "$checked|$csig")
            runCatching { prefs.flush() }
            lastCheckCache = null
        }
    }

    /**
     * Holds the serial, the cache time in milliseconds and the last verified check. It is volatile
     * because launchCheck may run checkOnline on a background thread.
     */
    @Volatile private var lastCheckCache: Triple<String, Long, OffsetDateTime?>? = null

    /**
     * Reuses the cached value for the same serial for 60 seconds, so repeated state() calls do not
     * re-read files and re-verify signatures each time.
     */
    private fun lastCheck(serial: String): OffsetDateTime? {
        lastCheckCache?.let { (k, at, v) -> if (k == serial && System.currentTimeMillis() - at < 60_000) return v }
        val m = readLastCheck(serial)
        lastCheckCache = Triple(serial, System.currentTimeMillis(), m)
        return m
    }
    /**
     * Collects timestamp/signature pairs from Preferences and from both license files whose serial
     * matches. It keeps only pairs whose signature verifies and whose timestamp parses, and
     * returns the latest one, or null when none qualify.
     */
    private fun readLastCheck(serial: String): OffsetDateTime? {
        val cands = mutableListOf<Pair<String, String>>()
        prefs.get("chk.$serial", null)?.let { s ->
            s.split('|', limit = 2).takeIf { it.size == 2 }?.let { cands.add(it[0] to it[1]) }
        }
        listOfNotNull(file, machineFile).filter { it.exists() }.forEach { f ->
            runCatching { Properties().also { pr -> f.inputStream().use { pr.load(it) } } }.getOrNull()?.let { p ->
                if (p.getProperty("serial") == serial) {
                    val c = p.getProperty("checked"); val g = p.getProperty("csig")
                    if (c != null && g != null) cands.add(c to g)
                }
            }
        }
        return cands.mapNotNull { (c, g) ->
            if (verify(checkPayload(serial, machineId, c), g)) runCatching { OffsetDateTime.parse(c) }.getOrNull() else null
        }.maxOrNull()
    }

    private const val OFFLINE_DAYS = 7L
    /**
     * Falls back to a stored grace start. If there is none, it records now as the grace start, so
     * a license without any signed check still gets seven offline days. Example: a last check at
     * noon on day 0 allows use until noon on day 7.
     */
    private fun recentlyChecked(serial: String): Boolean {
        val now = OffsetDateTime.now()
        val last = lastCheck(serial)
            ?: prefs.get("grace.$serial", null)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
            ?: now.also { prefs.put("grace.$serial", it.toString()); runCatching { prefs.flush() } }
        // A clock set back before the last check counts as not checked.
        if (now.isBefore(last.minusHours(1))) return false
        // The window is exclusive. Exactly seven days after the last check already counts as
        // needing a check.
        return now.isBefore(last.plusDays(OFFLINE_DAYS))
    }

    /**
     * Checks run in a fixed order: blocked, partner stop, expiry, then the offline window. The
     * first match wins, so a blocked key that has also expired reports Revoked. Without any
     * license, trial days are counted from firstRun. For example, with TRIAL_DAYS 14 and 3 days
     * used the result is Trial(11); from day 14 on it is TrialOver.
     */
    fun state(): State {
        readLicense()?.let { lic ->
            blockedReason(lic.serial)?.let { return State.Revoked(lic.serial, it) }
            if (isPtr(lic.serial))
                ptrStop(lic.serial)?.let { return State.Revoked(lic.serial, ptrError(it, null)) }
            if (lic.expires != null && LocalDateTime.now().isAfter(lic.expires))
                return State.Expired(lic.serial, lic.plan, lic.expires)
            if (!recentlyChecked(lic.serial))
                return State.NeedCheck(lic.serial, lic.plan, lic.expires)
            return lic
        }
        val used = ChronoUnit.DAYS.between(firstRun(), LocalDate.now()).toInt()
        return if (used < TRIAL_DAYS) State.Trial(TRIAL_DAYS - used) else State.TrialOver
    }

    fun canEdit(): Boolean {
        val s = state()
        return s is State.Licensed || s is State.Trial
    }

    /**
     * True for a partner key that has expired, or one revoked because of a stored stop code. A
     * partner key revoked only by a block does not count.
     */
    fun ptrViewOnly(): Boolean = when (val s = state()) {
        is State.Expired -> isPtr(s.serial)
        is State.Revoked -> isPtr(s.serial) && ptrStop(s.serial) != null
        else -> false
    }

    /**
     * This is the exact text the server signs for a license. Changing the field order or separator
     * would make every stored signature fail.
     */
    fun payload(serial: String, machine: String, plan: String, activated: String, expires: String) =
        "MOA1|$serial|$machine|$plan|$activated|$expires"

    /**
     * Any decoding, key-construction or signature error returns false instead of throwing.
     */
    internal fun verify(payload: String, sigB64: String): Boolean {
        return try {
            val raw = Base64.getDecoder().decode(publicKey)
            // DER prefix of an Ed25519 SubjectPublicKeyInfo, followed by the raw 32-byte key.
            val spki = byteArrayOf(0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00) + raw
            val key = java.security.KeyFactory.getInstance("Ed25519")
                .generatePublic(java.security.spec.X509EncodedKeySpec(spki))
            val sig = java.security.Signature.getInstance("Ed25519")
            sig.initVerify(key)
            sig.update(payload.toByteArray())
            sig.verify(Base64.getDecoder().decode(sigB64))
        } catch (e: Exception) { false }
    }
    /**
     * Reads both files and drops any that are unreadable, unsigned or bound to another machine. It
     * prefers a license whose serial is not blocked, and returns a blocked one only when nothing
     * else is valid.
     */
    private fun readLicense(): State.Licensed? {
        if (publicKey.isEmpty()) return null
        val all = listOfNotNull(file, machineFile)
            .filter { it.exists() }
            .mapNotNull { f -> runCatching { readLicenseFile(f) }.getOrNull() }
        return all.firstOrNull { blockedReason(it.serial) == null } ?: all.firstOrNull()
    }

    /**
     * A missing field returns null. A malformed activation date throws, and readLicense's
     * runCatching absorbs it.
     */
    private fun readLicenseFile(f: File): State.Licensed? {
        val p = Properties().also { pr -> f.inputStream().use { pr.load(it) } }
        val serial = p.getProperty("serial") ?: return null
        val machine = p.getProperty("machine") ?: return null
        val plan = p.getProperty("plan") ?: return null
        val act = p.getProperty("activated") ?: return null
        val exp = p.getProperty("expires") ?: return null
        if (machine != machineId) return null
        if (!verify(payload(serial, machine, plan, act, exp), p.getProperty("sig") ?: return null)) return null
        // Only the first ten characters are parsed, so both a full timestamp and a plain date work
        // here.
        val activated = LocalDate.parse(act.take(10))
        return State.Licensed(serial, plan, activated, parseExpires(exp))
    }

    /**
     * "NEVER" means no expiry. Values longer than a date are offset timestamps, converted to local
     * wall time. A plain date means the end of that day, 23:59:59 local.
     */
    internal fun parseExpires(exp: String): LocalDateTime? = when {
        exp == "NEVER" -> null
        exp.length > 10 -> OffsetDateTime.parse(exp)
            .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        else -> LocalDate.parse(exp).atTime(23, 59, 59)
    }

    /**
     * Korean uses a year. month. day. pattern. Other languages use the medium localized date, with
     * zh mapped to zh-TW and en to en-US. The 24H plan adds hour:minute because it expires within
     * a day.
     */
    fun dateText(e: LocalDateTime, plan: String): String {
        val time = if (plan == "24H") " %02d:%02d".format(e.hour, e.minute) else ""
        return if (I18n.isKo()) "${e.year}. ${e.monthValue}. ${e.dayOfMonth}.$time"
        else java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
            .withLocale(java.util.Locale.forLanguageTag(I18n.lang).let {
                if (I18n.lang == "zh") java.util.Locale.forLanguageTag("zh-TW")
                else if (I18n.lang == "en") java.util.Locale.forLanguageTag("en-US") else it })
            .format(e) + time
    }

    /**
     * For other languages the Korean template goes through I18n.tf, so its translation decides
     * where the date goes.
     */
    fun untilText(e: LocalDateTime, plan: String): String =
        if (I18n.isKo()) dateText(e, plan) + "까지" else I18n.tf("{0}까지", dateText(e, plan))

    /**
     * Uppercases the input and keeps only letters and digits, then adds dashes back by format.
     * Example: "moa abcde-fghij klmno pqrst" becomes 23 characters; after removing MOA, 20 remain,
     * giving MOA-ABCDE-FGHIJ-KLMNO-PQRST. Input that fits no format is returned trimmed and
     * uppercased, so the format check in activate rejects it.
     */
    fun normalize(s: String): String {
        val a = s.uppercase().filter { it.isLetterOrDigit() }
        // This is checked first, so 32 hex characters always become the four-by-eight form, even
        // when they would also fit another layout.
        if (a.length == 32 && a.all { it in '0'..'9' || it in 'A'..'F' }) {
            return a.chunked(8).joinToString("-")
        }
        if (a.startsWith("MOABIZ") && a.length == 21) {
            return "MOA-BIZ-" + a.drop(6).chunked(5).joinToString("-")
        }
        if (a.startsWith("MOAPTR") && a.length == 21) {
            return "MOA-PTR-" + a.drop(6).chunked(5).joinToString("-")
        }
        val b = a.removePrefix("MOA")
        return if (b.length == 20) "MOA-" + b.chunked(5).joinToString("-") else s.trim().uppercase()
    }

    /**
     * Its message is shown as-is by showDialog's worker.
     */
    class ActivationError(msg: String) : Exception(msg)
    /**
     * Pulls a quoted string value from the response body with a regex. Only fields whose value is
     * a JSON string are found.
     */
    private fun activateField(resp: java.net.http.HttpResponse<String>, n: String): String? =
        Regex("\"$n\"\\s*:\\s*\"([^\"]*)\"").find(resp.body())?.groupValues?.get(1)

    /**
     * Normalizes and format-checks the key, then posts it with machineId. It accepts the response
     * only if it is signed for this serial and machine, then writes the per-user file, clears any
     * block and grace marker, and stores the signed check time. Finally it re-reads through
     * readLicense to confirm the saved license is the one now in effect.
     */
    fun activate(serialIn: String): State.Licensed {
        val serial = normalize(serialIn)
        if (!MOA_RE.matches(serial) && !GUMROAD_RE.matches(serial) && !BIZ_RE.matches(serial)
            && !PTR_RE.matches(serial)) {
            throw ActivationError("제품 키 형식이 맞지 않아요. 구매 확인 메일의 키(MOA-로 시작하는 키, 또는 8자리씩 4묶음)를 그대로 넣어 주세요.")
        }
        if (server.isEmpty() || publicKey.isEmpty()) {
            throw ActivationError("이 프로그램에는 등록 서버 정보가 들어 있지 않습니다. 판매처에 문의해 주세요.")
        }
        /**
         * Quotes are removed because the JSON body is built by string templating.
         */
        val pcName = (System.getenv("COMPUTERNAME") ?: "PC").take(40).replace("\"", "")
        val body = """{"serial":"$serial","machine":"$machineId","pcName":"$pcName","app":"$APP_VERSION"}"""
        /**
         * The connect timeout is 10 seconds and the whole request is capped at 20 seconds.
         */
        val resp = try { http(10).send(
            java.net.http.HttpRequest.newBuilder(java.net.URI.create(server.trimEnd('/') + "/api/activate"))
                .timeout(java.time.Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString()) }
        catch (e: Exception) {
            throw ActivationError("등록 서버에 연결하지 못했습니다. 인터넷 연결(회사 프록시·방화벽)을 확인해 주세요. (오류 코드 " +
                netCode(e) + ")")
        }
        /**
         * For partner keys, the server's code chooses a localized message. For other keys, the
         * server's message or the HTTP status is shown.
         */
        if (resp.statusCode() != 200) {
            if (isPtr(serial))
                throw ActivationError(ptrError(activateField(resp, "code"), activateField(resp, "message")))
            throw ActivationError(activateField(resp, "message")
                ?: "등록하지 못했습니다(${resp.statusCode()}).")
        }

        val plan = activateField(resp, "plan") ?: throw ActivationError("서버 응답이 올바르지 않습니다.")
        val activated = activateField(resp, "activated")!!
        val expires = activateField(resp, "expires")!!
        val sig = activateField(resp, "sig")!!
        /**
         * Both echoed identifiers must match what was sent, and the signature must cover them. A
         * response for another key or machine is rejected before anything is written.
         */
        if (activateField(resp, "machine") != machineId || activateField(resp, "serial") != serial
            || !verify(payload(serial, machineId, plan, activated, expires), sig)) {
            throw ActivationError("서버 응답의 서명이 올바르지 않습니다.")
        }

        val p = Properties().apply {
            setProperty("serial", serial); setProperty("machine", machineId)
            setProperty("plan", plan); setProperty("activated", activated)
            setProperty("expires", expires); setProperty("sig", sig)
            if (isBiz(serial)) {
                activateField(resp, "company")?.let { setProperty("company", it) }
                activateField(resp, "bizSeats")?.let { setProperty("seats", it) }
                activateField(resp, "bizUsed")?.let { setProperty("used", it) }
            }
            // Partner metadata is also cached in Preferences. Stop and reminder flags are cleared
            // so a re-entered partner key starts without old markers.
            if (isPtr(serial)) {
                activateField(resp, "company")?.let { setProperty("company", it)
                    prefs.put("ptr.co.$serial", it) }
                activateField(resp, "ptrTz")?.let { prefs.put("ptr.tz.$serial", it) }
                prefs.remove("ptrStop.$serial"); prefs.remove("ptr7.$serial"); prefs.remove("ptr0.$serial")
            }
        }
        /**
         * The per-user file is replaced as a whole, dropping any earlier license it held.
         */
        file.outputStream().use { p.store(it, "Moa license") }
        /**
         * The block is cleared before re-reading, so readLicense does not skip the new serial.
         */
        unblock(serial)
        prefs.remove("grace.$serial")
        saveCheck(serial, activateField(resp, "checked"), activateField(resp, "csig"))
        /**
         * Confirms that a verifiable license with this serial is what readLicense now returns.
         */
        return (readLicense() ?: throw ActivationError("등록 정보를 저장하지 못했습니다.")).takeIf { it.serial == serial } ?: throw ActivationError("등록 정보를 저장하지 못했습니다.")
    }
    /**
     * Converts a local time to the partner's stored zone. An empty or invalid zone id makes
     * ZoneId.of throw, and the time is returned unchanged.
     */
    fun ptrLocal(serial: String, e: LocalDateTime): LocalDateTime = runCatching {
        e.atZone(java.time.ZoneId.systemDefault())
            .withZoneSameInstant(java.time.ZoneId.of(prefs.get("ptr.tz.$serial", "")))
            .toLocalDateTime()
    }.getOrDefault(e)

    /**
     * When there is no expiry, the date part is empty.
     */
    fun ptrLabel(serial: String, expires: LocalDateTime?): String {
        val co = ptrCompany(serial)
        val d = expires?.let { dateText(ptrLocal(serial, it), "PTR") } ?: ""
        return if (co.isNotEmpty()) I18n.tf("파트너 체험 · {0} · {1}까지", co, d)
        else I18n.tf("파트너 체험 · {0}까지", d)
    }

    /**
     * Builds a one-line status. Business licenses add company and seat usage from bizInfo; partner
     * licenses show dates in the partner's zone through ptrLabel.
     */
    fun statusText(): String = when (val s = state()) {
        is State.Licensed -> when {
            isPtr(s.serial) -> ptrLabel(s.serial, s.expires)
            isBiz(s.serial) -> {
                val b = bizInfo()
                val who = b?.company?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
                val until = s.expires?.let { untilText(it, s.plan) } ?: "영구"
                val seats = b?.takeIf { it.seats > 0 }?.let { " (PC ${it.used}/${it.seats}대)" } ?: ""
                "정품 · 기업용$who · $until$seats"
            }
            I18n.isKo() -> {
                val plan = planName(s.plan)
                s.expires?.let { "정품 · $plan · ${untilText(it, s.plan)}" } ?: "정품 · $plan"
            }
            else -> I18n.tf("정품 · {0}", planName(s.plan)) +
                (s.expires?.let { " · ${untilText(it, s.plan)}" } ?: "")
        }
        is State.Trial -> "체험판 · ${s.daysLeft}일 남음"
        // TRIAL_DAYS 0 means no trial was offered, so the text asks for registration instead of
        // saying the trial ended.
        State.TrialOver -> if (TRIAL_DAYS == 0) "제품 등록 필요" else "체험 기간 끝 · 보기만 가능"
        is State.Expired -> if (isPtr(s.serial))
            I18n.tf("파트너 체험 끝({0}) · 보기만 가능", dateText(ptrLocal(s.serial, s.expires), s.plan))
        else if (I18n.isKo())
            "사용 기간 끝(" + dateText(s.expires, s.plan) + ") · 보기만 가능"
        else I18n.tf("사용 기간 끝({0}) · 보기만 가능", dateText(s.expires, s.plan))
        is State.NeedCheck -> "인터넷에 연결해 라이선스를 확인해 주세요 · 보기만 가능"
        is State.Revoked -> if (isPtr(s.serial) && ptrStop(s.serial) != null)
            I18n.t("파트너 체험 중지 · 보기만 가능")
            else "사용할 수 없는 제품 키 · 보기만 가능"
    }

    /**
     * Shown when an edit is refused. Partner view-only cases are handled first so they show the
     * partner contact. Other states get a dialog that can open the key dialog, a purchase page or
     * an immediate online check.
     */
    fun showLocked(owner: java.awt.Component?) {
        // The key dialog is owned by the component's window, or by the component itself when it is
        // a Window.
        val win = owner?.let { SwingUtilities.getWindowAncestor(it) ?: it as? java.awt.Window }
        if (ptrViewOnly()) {
            val title = I18n.t(if (state() is State.Expired) "파트너 체험이 끝났어요" else "파트너 체험이 정지되었어요")
            val msg = statusText() + "\n" +
                I18n.t("지금은 문서를 볼 수만 있어요. 계속 쓰려면 정식 제품 키를 넣어 주세요.") +
                "\n" + I18n.tf("정식 계약 문의: {0}", PTR_CONTACT)
            val r = MDialog.ask(owner, title, msg, listOf(I18n.t("닫기"), I18n.t("제품 키 넣기")), 0); if (r==1) showDialog(win)
            return
        }
        val st = state()
        when (st) {
            is State.NeedCheck -> {
                val r = MDialog.ask(owner, "라이선스 확인이 필요해요",
                    "인터넷 없이 7일이 지났어요.\n인터넷에 연결한 뒤 [지금 확인]을 눌러 주세요.",
                    listOf("닫기", "지금 확인"), 1)
                if (r == 1) {
                    // checkOnline runs on the calling thread here, so this dialog waits for the
                    // request. Only OFFLINE gets a message; other results show up the next time
                    // state() is read.
                    if (checkOnline() == CheckResult.OFFLINE) MDialog.ask(owner, "확인하지 못했어요",
                        "등록 서버에 연결하지 못했어요. 인터넷 연결을 확인해 주세요.", listOf("확인"))
                }
            }
            is State.Expired -> {
                if (isBiz(st.serial)) {
                val msg = statusText() + "\n회사 관리자(전산 담당자)에게 갱신을 요청해 주세요."
                val r = MDialog.ask(owner, "기업용 라이선스가 끝났어요", msg,
                    listOf("닫기", "제품 키 넣기"), 0); if (r==1) showDialog(win)
                } else {
                val msg = statusText() + "\n다시 구매하면 새 제품 키로 이어서 쓸 수 있어요."
                val r = MDialog.ask(owner, "라이선스가 끝났어요", msg,
                    listOf("닫기", "다시 구매", "제품 키 넣기"), 1)
                when(r){ 1-> openUrl(buyUrl(st.serial)); 2-> showDialog(win) }
                }
            }
            else -> {
                val msg = statusText() + "\n문서를 고치고 저장하려면 제품을 등록해 주세요."
                val r = MDialog.ask(owner, "제품 등록이 필요합니다", msg,
                    listOf("닫기", "제품 등록"), 1); if (r==1) showDialog(win)
            }
        }
    }

    /**
     * Failures such as no desktop support or a bad URI are swallowed.
     */
    fun openUrl(u: String) { runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI.create(u)) } }

    /**
     * Days are rounded up from whole hours: 25 hours gives 2, 30 minutes gives 0. Partner keys get
     * one reminder at 1–7 days and one on the last day, using flags that activate clears. Business
     * keys are reminded daily within 30 days. Other keys are reminded daily within 7 days, with a
     * purchase button.
     */
    fun remindExpiry(owner: Component?) {
        val s = state() as? State.Licensed ?: return
        val e = s.expires ?: return
        val d = java.time.Duration.between(LocalDateTime.now(), e).toHours()
        val days = ((d + 23) / 24).toInt()
        if (isPtr(s.serial)) {
            val key = when (days) { 0 -> "ptr0.${s.serial}"; in 1..7 -> "ptr7.${s.serial}"; else -> return }
            if (prefs.getBoolean(key, false)) return
            prefs.putBoolean(key, true); runCatching { prefs.flush() }
            val title = if (days == 0) I18n.t("파트너 체험이 오늘 끝나요") else I18n.tf("파트너 체험이 {0}일 남았어요", days)
            val msg = ptrLabel(s.serial, e) + "\n" +
                I18n.t("체험이 끝나면 문서를 볼 수만 있어요.") + "\n" +
                I18n.tf("정식 계약 문의: {0}", PTR_CONTACT)
            MDialog.ask(owner, title, msg, listOf(I18n.t("확인")))
            return
        }
        if (isBiz(s.serial)) {
            if (days !in 0..30) return
            val today = LocalDate.now().toString()
            // remind.day is shared by all serials, so at most one of these reminders appears per
            // calendar day.
            if (prefs.get("remind.day", "") == today) return
            prefs.put("remind.day", today); runCatching { prefs.flush() }
            MDialog.ask(owner, "기업용 라이선스가 ${days}일 남았어요",
                untilText(e, s.plan) + "\n회사 관리자(전산 담당자)에게 갱신을 요청하세요.",
                listOf("확인"))
            return
        }
        if (days !in 0..7) return
        val today = LocalDate.now().toString()
        if (prefs.get("remind.day", "") == today) return
        prefs.put("remind.day", today); runCatching { prefs.flush() }
        val url = buyUrl(s.serial)
        val title = I18n.tf("라이선스가 {0}일 남았어요", days)
        val msg = I18n.t(planName(s.plan)) + " · " + untilText(e, s.plan) + "\n" +
            I18n.t("1년 라이선스로 이어서 쓸 수 있어요.")
        val r = MDialog.ask(owner, title, msg,
            listOf(I18n.t("닫기"), I18n.t("1년 라이선스로 계속 쓰기")), 1)
        if (r == 1) openUrl(url)
    }

    /**
     * Opens a modal key-entry dialog. Activation runs in a SwingWorker so the network call stays
     * off the event thread; on success done() refreshes the status text and the dot. The st
     * snapshot decides which extra rows appear and is not refreshed after activation.
     */
    fun showDialog(owner: java.awt.Window?) {
        val d = JDialog(owner, "모아 제품 등록", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
        val st = state()

        val status = label(statusText(), 15f, true)
        val dot = object : JComponent() {
            init { preferredSize = Dimension(10, 10) }
            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // The colour is recomputed with canEdit on every paint, so the repaint after
                // activation shows the new state.
                g2.color = if (canEdit()) Moa.ok else Moa.danger
                g2.fillOval(0, (height - 10) / 2, 10, 10)
            }
        }
        val field = MField(36, "MOA-XXXXX-XXXXX-XXXXX-XXXXX").apply {
            font = Font(Font.MONOSPACED, Font.PLAIN, 15); preferredSize = Dimension(380, 40) }
        val msg = label(" ", 13f, color = Moa.inkSoft)
        val go = MButton("등록", null, BtnStyle.PRIMARY)

        // The button stays disabled until done(), which prevents overlapping activations from the
        // button. Enter in the field can still start another one.
        fun run() {
            go.isEnabled = false; msg.foreground = Moa.inkSoft
            msg.text = "등록 서버에 확인하는 중…"
            object : SwingWorker<State.Licensed, Unit>() {
                override fun doInBackground() = activate(field.text)
                override fun done() {
                    go.isEnabled = true
                    try { get(); status.text = statusText(); dot.repaint()
                        msg.foreground = Moa.ok; msg.text = "등록되었습니다. 감사합니다." }
                    catch (e: ExecutionException) {
                        msg.foreground = Moa.danger
                        val reason = (e.cause as? ActivationError)?.message ?: "등록하지 못했습니다."
                        msg.text = "<html><div style='width:380px'>$reason</div></html>"
                    }
                }
            }.execute()
        }
        go.addActionListener { run() }
        field.addActionListener { run() }

        fun left(c: JComponent) = c.apply { alignmentX = Component.LEFT_ALIGNMENT }
        val body = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = EmptyBorder(26, 30, 24, 30); background = Moa.panel

            add(left(label("제품 등록", 20f, true))); add(Box.createVerticalStrut(14))
            add(left(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                isOpaque = false; add(dot); add(status) }))
            if (st is State.Licensed) {
                add(left(label("번호 ${st.serial}  ·  이 PC ${System.getenv("COMPUTERNAME") ?: ""}", 12.5f, color = Moa.inkFaint)))
            }
            if (st is State.Revoked) {
                add(left(label("<html><div style='width:420px'>${st.reason}</div></html>", 12.5f, color = Moa.danger)))
            }
            // Unregistering is offered in the states that come from a license file on this PC.
            if (st is State.Licensed || st is State.NeedCheck || st is State.Expired) {
                add(Box.createVerticalStrut(8))
                add(left(MButton("이 PC에서 등록 해제", null, BtnStyle.SECONDARY) {
                    if (MDialog.ask(d, "이 PC에서 등록을 해제할까요?",
                            "해제하면 이 PC에서는 문서를 고칠 수 없고, 다른 PC에 같은 키를 넣어 쓸 수 있어요.\n사용 기간은 멈추지 않고 이어서 흘러가요.",
                            listOf("취소", "해제"), 1, true) == 1) {
                        // deactivate runs on the event thread, so the dialog blocks until the
                        // server answers or times out after 20 seconds.
                        val err = deactivate()
                        if (err == null) {
                            MDialog.ask(d, "해제했어요", "다른 PC의 모아 프로그램에서 같은 제품 키를 넣어 주세요.", listOf("확인"))
                            d.dispose()
                        } else MDialog.ask(d, "해제하지 못했어요", err, listOf("확인"))
                    }
                }))
            }
            add(Box.createVerticalStrut(20))
            add(left(label(tr("제품 키"), 13f, true))); add(Box.createVerticalStrut(8))
            add(left(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false; add(field); add(Box.createHorizontalStrut(10)); add(go) }))
            add(Box.createVerticalStrut(10)); add(left(msg))
            add(Box.createVerticalStrut(16))
            // Holders of business or partner licenses do not see the business-purchase link.
            val biz = st is State.Licensed && (isBiz(st.serial) || isPtr(st.serial))
            if (!biz && koreanBuyer()) {
                val buy = JLabel("<html><a href='#'>회사에서 쓰시나요? 기업용 구매 →</a></html>")
                buy.cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
                buy.font = buy.font.deriveFont(12.5f)
                buy.addMouseListener(object : java.awt.event.MouseAdapter() {
                    override fun mouseClicked(e: java.awt.event.MouseEvent) = openUrl(BIZ_BUY_URL) })
                add(left(buy)); add(Box.createVerticalStrut(10))
            }
            add(left(label("<html><div style='width:380px;line-height:1.5'>" + tr("구매 확인 메일의 제품 키(MOA-로 시작하는 25자리, 기업용은 MOA-BIZ-로 시작, 해외 구매는 8자리씩 4묶음)를 넣어 주세요. 등록·확인할 때 키와 이 PC의 식별값(암호화된 값)만 보내고 문서 내용은 보내지 않아요. 실행할 때 라이선스를 확인하며, 인터넷이 없어도 마지막 확인 뒤 7일까지 쓸 수 있어요. 키 1개는 PC 1대에 등록돼요. PC를 바꾸면 이 창에서 '이 PC에서 등록 해제' 뒤 새 PC에 넣어 주세요.") + "</div></html>", 12.5f, color = Moa.inkFaint)))
        }

        d.contentPane = body
        d.pack(); d.isResizable = false; d.setLocationRelativeTo(owner)
        d.isVisible = true
    }

    /**
     * Matches MOA- followed by four groups of five digits or capitals, the form normalize builds
     * from 20 characters.
     */
    private val MOA_RE = Regex("MOA-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}")

    /**
     * OK also covers a server-reported expiry, where the local expiry date then decides the state.
     * NONE means there was nothing to check.
     */
    enum class CheckResult { OK, BLOCKED, OFFLINE, NONE }

    /**
     * The connect timeout is 6 seconds, and the whole request defaults to 12 seconds.
     */
    private fun post(path: String, body: String, timeoutSec: Long = 12): HttpResponse<String> =
        http(6).send(
            HttpRequest.newBuilder(URI.create(server.trimEnd('/') + path))
                .timeout(Duration.ofSeconds(timeoutSec))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString())

    private fun jsonField(body: String, n: String): String? =
        Regex("\"$n\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)

    /**
     * Does nothing without a server, a key or a license, and never contacts the server for an
     * already blocked serial. Partner keys go to ptrCheckResult. For other keys, 200 stores the
     * signed check and business info. 403, 404 and 409 block the serial with the server message
     * unless the code is "expired". Any other status or a network failure is OFFLINE, leaving the
     * seven-day window to decide.
     */
    fun checkOnline(): CheckResult {
        if (server.isEmpty() || publicKey.isEmpty()) return CheckResult.NONE
        val lic = readLicense() ?: return CheckResult.NONE
        if (blockedReason(lic.serial) != null) return CheckResult.BLOCKED
        val resp = try {
            post("/api/check",
                """{"serial":"${lic.serial}","machine":"$machineId","app":"$APP_VERSION"}""")
        } catch (e: Exception) { return CheckResult.OFFLINE }
        if (isPtr(lic.serial)) return ptrCheckResult(lic.serial, resp)
        return when (resp.statusCode()) {
            200 -> { saveCheck(lic.serial, jsonField(resp.body(), "checked"), jsonField(resp.body(), "csig"))
                saveBizInfo(lic.serial, resp.body()); CheckResult.OK }
            403, 404, 409 -> {
                if (jsonField(resp.body(), "code") == "expired") CheckResult.OK else run {
                val reason = jsonField(resp.body(), "message") ?: "사용할 수 없는 제품 키예요."
                block(lic.serial, reason)
                CheckResult.BLOCKED
                } }
            else -> CheckResult.OFFLINE
        }
    }

    /**
     * Refreshes the partner company and zone from any response. On 200 it clears the stop flag,
     * rewrites the per-user file when the returned license verifies for this machine, and stores
     * the check. "suspended" and "ended" set a stop flag that a later 200 removes. Other 403
     * codes, and 404 or 409, block the serial; the code "moved" means this PC was unregistered.
     */
    private fun ptrCheckResult(serial: String, resp: java.net.http.HttpResponse<kotlin.String>): CheckResult {
        val body = resp.body()
        jsonField(body, "company")?.let { prefs.put("ptr.co.$serial", it) }
        jsonField(body, "ptrTz")?.let { prefs.put("ptr.tz.$serial", it) }
        return when (resp.statusCode()) {
            200 -> {
                prefs.remove("ptrStop.$serial")
                val plan = jsonField(body, "plan"); val act = jsonField(body, "activated")
                val exp = jsonField(body, "expires"); val sig = jsonField(body, "sig")
                if (plan != null && act != null && exp != null && sig != null
                    && jsonField(body, "machine") == machineId
                    && verify(payload(serial, machineId, plan, act, exp), sig)) runCatching {
                    val p = Properties().apply {
                        setProperty("serial", serial); setProperty("machine", machineId)
                        setProperty("plan", plan); setProperty("activated", act)
                        setProperty("expires", exp); setProperty("sig", sig)
                        jsonField(body, "company")?.let { setProperty("company", it) }
                    }; file.outputStream().use { p.store(it, "Moa license") }
                }
                saveCheck(serial, jsonField(body, "checked"), jsonField(body, "csig"))
                runCatching { prefs.flush() }
                CheckResult.OK
            }
            403 -> {
                val code = jsonField(body, "code")
                when (code) {
                    "expired" -> { prefs.remove("ptrStop.$serial"); CheckResult.OK }
                    "suspended", "ended" -> { prefs.put("ptrStop.$serial", code); runCatching { prefs.flush() }
                        CheckResult.BLOCKED }
                    else -> { block(serial, ptrError(code, jsonField(body, "message"))); CheckResult.BLOCKED }
                }
            }
            404, 409 -> { block(serial, if (jsonField(body, "code") == "moved")
                I18n.t("이 PC의 등록이 해제되었어요. 제품 키를 다시 넣으면 등록할 수 있어요.")
                else ptrError(jsonField(body, "code"), jsonField(body, "message")))
                CheckResult.BLOCKED }
            else -> CheckResult.OFFLINE
        }
    }

    /**
     * Invoked on the background check thread, not the event thread, and only after the check
     * started from the Licensed state.
     */
    @Volatile var onChecked: (() -> Unit)? = null

    /**
     * NeedCheck checks synchronously on the caller's thread. Licensed checks on a daemon thread so
     * the caller is not held up. Expired or revoked partner keys are rechecked synchronously
     * unless blocked, so a server-side extension or resume can restore access.
     */
    fun launchCheck() {
        val s = state()
        when {
            s is State.NeedCheck -> checkOnline()
            s is State.Licensed -> Thread {
                checkOnline()
                onChecked?.invoke()
            }.apply { isDaemon = true; name = "moa-license-check" }.start()
            (s is State.Expired || s is State.Revoked) -> {
                val serial = readLicense()?.serial
                if (serial != null && isPtr(serial) && blockedReason(serial) == null)
                    checkOnline()
            }
        }
    }

    /**
     * Returns null on success, or a message for the user otherwise. Both 200 and 409 count as
     * success. The serial is then blocked locally, the per-user file is deleted and the stored
     * check is dropped. Any remaining file with this serial therefore reports Revoked.
     */
    fun deactivate(): String? {
        val lic = readLicense() ?: return "등록된 제품 키가 없어요."
        val resp = try { post("/api/deactivate",
            """{"serial":"${lic.serial}","machine":"$machineId","app":"$APP_VERSION"}""", timeoutSec = 20) }
            catch (e: Exception) { return "등록 서버에 연결하지 못했어요. 인터넷 연결을 확인해 주세요." }
        if (resp.statusCode() != 200 && resp.statusCode() != 409)
            return jsonField(resp.body(), "message") ?: "해제하지 못했어요(${resp.statusCode()})."
        block(lic.serial, "이 PC에서 등록을 해제했어요. 다른 PC에서 같은 키를 넣어 쓸 수 있어요.")
        runCatching { if (file.exists()) file.delete() }
        prefs.remove("chk.${lic.serial}")
        runCatching { prefs.flush() }
        return null
    }
}

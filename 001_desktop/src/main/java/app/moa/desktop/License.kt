package app.moa.desktop

import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Window
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.prefs.Preferences
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingWorker

/**
 * 라이선스 확인(Ed25519 서명). 등록 서버가 서명한 라이선스를 이 PC 식별값에
 * 묶어 저장하고, 서버가 서명한 온라인 확인 증표로 인터넷 없이도 마지막 확인 뒤
 * 7일까지 쓸 수 있게 한다.
 */
object License {

    sealed class State {
        data class Licensed(val serial: String, val plan: String, val activated: LocalDate, val expires: LocalDateTime?) : State()
        data class Trial(val daysLeft: Int) : State()
        object TrialOver : State()
        data class Expired(val serial: String, val plan: String, val expires: LocalDateTime) : State()
        /** 정품 키인데 7일 넘게 온라인 확인을 못 함: 인터넷 연결해 라이선스 확인 필요. */
        data class NeedCheck(val serial: String, val plan: String, val expires: LocalDateTime?) : State()
        /** 이 PC에서 막힌 키(서버 정지 또는 등록 해제). 보기만 가능. */
        data class Revoked(val serial: String, val reason: String) : State()
    }

    /** 번들 설정 파일. 체험 일수·공개키 등이 여기에서 온다. */
    private val cfg: java.util.Properties by lazy {
        java.util.Properties().also { p -> License::class.java.getResourceAsStream("/moa-license.properties")?.use { p.load(it) } }
    }
    /** 체험 기간(일). moa-license.properties 의 trialDays(기본 0=체험 없음). */
    val TRIAL_DAYS: Int get() = cfg.getProperty("trialDays", "0").trim().toIntOrNull() ?: 0

    private val prefs: Preferences = Preferences.userRoot().node("app/moa/desktop")

    /** 빌드 때 넣은 설정값(moa-license.properties). 값이 비어 있으면 [def]를 쓴다. */
    fun config(key: String, def: String): String =
        cfg.getProperty(key, "").trim().ifEmpty { def }
    private val MOA_RE = Regex("""MOA-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}""")
    private val GUMROAD_RE = Regex("""[0-9A-F]{8}-[0-9A-F]{8}-[0-9A-F]{8}-[0-9A-F]{8}""")

    /**
     * 이 PC의 식별값. OS의 기기 ID(없으면 계정명@PC명)를 SHA-256 으로 해시해
     * 앞 16바이트를 hex 32자리로 쓴다. 원래 값은 밖으로 보내지 않는다.
     */
    val machineId: String by lazy {
        // If a command fails or finds nothing, this falls back to user@computer name. COMPUTERNAME
        // is set only on Windows, so elsewhere it becomes "pc".
        val raw = try {
            val os = System.getProperty("os.name")
            if (os.startsWith("Windows")) {
                val p = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true).start()
                // The output is read fully before waitFor(), so the child process can't stall on a
                // full pipe.
                val out = p.inputStream.bufferedReader().readText(); p.waitFor()
                Regex("""MachineGuid\s+REG_SZ\s+(\S+)""").find(out)?.groupValues?.get(1)
            } else if (os.startsWith("Mac")) {
                val p = ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader().readText(); p.waitFor()
                Regex(""""IOPlatformUUID"\s*=\s*"([^"]+)"""").find(out)?.groupValues?.get(1)
            } else {
                File("/etc/machine-id").takeIf { it.exists() }?.readText()?.trim()
            }
        } catch (e: Exception) { null } ?: (System.getProperty("user.name") + "@" + (System.getenv("COMPUTERNAME") ?: "pc"))
        // Only the hash leaves the PC: 16 digest bytes become 32 hex characters.
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(("moa-machine|" + raw).toByteArray(Charsets.UTF_8))
            .take(16).joinToString("") { "%02x".format(it) }
    }

    /** Gumroad 발급 키(해외용)인지. 포맷만으로 판단한다(네트워크 없이). */
    fun isGumroad(serial: String) = GUMROAD_RE.matches(serial)

    /** 한국 구매자인지: 한국어 UI이면서 시스템 언어도 한국어일 때. */
    fun koreanBuyer() = I18n.isKo() && Locale.getDefault().language == "ko"

    /** 등록 서버 주소. JVM 속성(-Dmoa.license.server=...)이 있으면 그것을, 없으면 빌드 설정값을 쓴다. */
    val server: String get() = System.getProperty("moa.license.server") ?: cfg.getProperty("server", "")

    /** 라이선스 서명 검증용 Ed25519 공개키(raw 32바이트, base64). 비어 있으면 정품 확인을 하지 않는다. */
    private val publicKey: String get() = cfg.getProperty("publicKey", "")

    private val dir: File
        get() {
            // This uses APPDATA on Windows, otherwise ~/.config. The directory is created on each
            // access.
            val appdata = System.getenv("APPDATA") ?: (System.getProperty("user.home") + "/.config")
            return File(appdata, "Moa").apply { mkdirs() }
        }
    private val file: File get() = File(dir, "license.properties")

    /* PC 단위(ProgramData) 라이선스 파일. 사용자 파일과 함께 읽으며,
     * 둘 다 발급 서명을 직접 검증하므로 파일만 넣어서는 위조할 수 없다. */
    private val machineFile: File?
        get() {
            // Without ProgramData, only the user file is used.
            val pd = System.getenv("ProgramData") ?: return null
            return File(File(pd, "Moa"), "license.properties")
        }

    /** 구매처 링크: 해외 키이거나 한국 구매자가 아니면 해외 구매처, 그 밖엔 국내 구매처. */
    fun buyUrl(serial: String?): String =
        if (serial != null && isGumroad(serial) || !koreanBuyer()) "https://shop.example/l/product" else "https://store-kr.example"

    /** 플랜 코드(24H·NM·1Y·3Y·5Y·LIFE)를 표시 문구로: '3M'→'3개월 (행사)'·'1Y'→'1년'·'24H'→'24시간'·'LIFE'→'영구'. */
    fun planName(p: String): String {
        // N months matches any digit count, so "3M" becomes "3개월 (행사)". Unknown codes are returned
        // unchanged.
        val m = Regex("""(\d+)M""").matchEntire(p)  // N개월
        return when {
            p == "24H" -> "24시간"; p == "1Y" -> "1년"; p == "3Y" -> "3년"; p == "5Y" -> "5년"; p == "LIFE" -> "영구"
            m != null -> "${m.groupValues[1]}개월 (행사)"; else -> p
        }
    }

    private fun firstRun(): LocalDate {
        val s = prefs.get("firstRun", null)
        val parsed = if (s != null) runCatching { LocalDate.parse(s) }.getOrNull() else null
        // The first call stores today. A stored value that won't parse is replaced by today, which
        // restarts the trial.
        return parsed ?: LocalDate.now().also { prefs.put("firstRun", it.toString()) }
    }

    fun state(): State {
        val lic = readLicense()
        if (lic != null) {
            // Blocking is checked before expiry, so a blocked key shows as Revoked even after it
            // has expired.
            blockedReason(lic.serial)?.let { return State.Revoked(lic.serial, it) }
            val exp = lic.expires
            // Expiry comes before the online-check rule, so an expired key is Expired, never
            // NeedCheck.
            if (exp != null && LocalDateTime.now().isAfter(exp)) return State.Expired(lic.serial, lic.plan, exp)
            // 정품이지만 7일 넘게 온라인 확인을 못 함: 다시 확인되면 풀린다.
            if (!recentlyChecked(lic.serial)) return State.NeedCheck(lic.serial, lic.plan, exp)
            return lic
        }
        // With TRIAL_DAYS 14, a first run 10 days ago gives Trial(4), and day 14 gives TrialOver.
        // TRIAL_DAYS 0 always gives TrialOver.
        val used = ChronoUnit.DAYS.between(firstRun(), LocalDate.now()).toInt()
        return if (used < TRIAL_DAYS) State.Trial(TRIAL_DAYS - used) else State.TrialOver
    }

    /** 문서 작업이 가능한 상태인가. */
    fun canEdit(): Boolean { val s = state(); return s is State.Licensed || s is State.Trial }

    /**
     * The signature covers exactly this string. Changing the prefix, the field order or the
     * separator makes every stored license fail to verify.
     */
    fun payload(serial: String, machine: String, plan: String, activated: String, expires: String) =
        "MOA1|$serial|$machine|$plan|$activated|$expires"

    /* raw 32바이트 Ed25519 공개키 앞에 SPKI(X.509) 헤더를 붙여 서명을 검증한다. */
    internal fun verify(payload: String, sigB64: String): Boolean = try {
        val raw = Base64.getDecoder().decode(publicKey)
        val spki = byteArrayOf(
            0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
        ) + raw
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
        // Kotlin's toByteArray() encodes as UTF-8, so the payload bytes don't depend on the
        // platform charset.
        Signature.getInstance("Ed25519").apply { initVerify(key); update(payload.toByteArray()) }
            .verify(Base64.getDecoder().decode(sigB64))
    } catch (e: Exception) { false }

    private fun readLicense(): State.Licensed? {
        // Without a configured key no license is ever accepted, and state() falls through to the
        // trial rules.
        if (publicKey.isEmpty()) return null
        // Both the user file and the machine-level file are read. A file that fails to parse or
        // verify is skipped, including a bad expires value that throws.
        val candidates = listOfNotNull(file, machineFile).filter { it.exists() }
            .mapNotNull { runCatching { readLicenseFile(it) }.getOrNull() }
        // 이 PC에서 막히지 않은 키를 먼저 쓴다. 전부 막혔으면 첫 후보를 돌려줘 안내가 뜨게 한다.
        return candidates.firstOrNull { blockedReason(it.serial) == null } ?: candidates.firstOrNull()
    }

    /** 서버가 서명한 최근 확인 증표의 페이로드. */
    private fun checkPayload(serial: String, machine: String, checked: String) =
        "MOAC1|$serial|$machine|$checked"

    private fun blockedReason(serial: String): String? = prefs.get("blocked.$serial", null)
    /**
     * The reason is capped at 300 characters. Flush failures are ignored, and the value may still
     * be written later.
     */
    private fun block(serial: String, reason: String) { prefs.put("blocked.$serial", reason.take(300)); runCatching { prefs.flush() } }
    private fun unblock(serial: String) { prefs.remove("blocked.$serial"); runCatching { prefs.flush() } }

    /* --- 온라인 확인 증표: 검증된 서버 응답만 저장해 인터넷 없이도 최대 7일 인정 --- */
    // 확인값 조회를 60초 동안 메모리에 캐시한다(저장할 때 무효화).
    @Volatile private var lastCheckCache: Triple<String, Long, OffsetDateTime?>? = null

    private fun saveCheck(serial: String, checked: String?, csig: String?) {
        if (checked.isNullOrEmpty() || csig.isNullOrEmpty()) return
        if (verify(checkPayload(serial, machineId, checked), csig)) {
            prefs.put("chk.$serial", "$checked|$csig"); runCatching { prefs.flush() }
            lastCheckCache = null
        }
    }

    private fun lastCheck(serial: String): OffsetDateTime? {
        val c = lastCheckCache
        // The cache holds one serial for 60 seconds. Asking about another serial reads from
        // storage again, and saveCheck clears the cache so a fresh proof is seen at once.
        if (c != null && c.first == serial && System.currentTimeMillis() - c.second < 60_000)
            return c.third
        return readLastCheck(serial).also { lastCheckCache = Triple(serial, System.currentTimeMillis(), it) }
    }

    private fun readLastCheck(serial: String): OffsetDateTime? {
        val cands = mutableListOf<Pair<String, String>>()   // (checked, csig)
        prefs.get("chk.$serial", null)?.split("|", limit = 2)?.takeIf { it.size == 2 }?.let { cands.add(it[0] to it[1]) }
        listOfNotNull(file, machineFile).filter { it.exists() }.forEach { f ->
            val p = runCatching { java.util.Properties().also { pr -> f.inputStream().use { s -> pr.load(s) } } }.getOrNull() ?: return@forEach
            if (p.getProperty("serial") == serial) {
                val c = p.getProperty("checked"); val s = p.getProperty("csig")
                if (c != null && s != null) cands.add(c to s)
            }
        }
        // 서명 검증 + 바인딩(이 키·이 PC)을 통과한 증표 중 가장 최근 시각.
        return cands.filter { (c, s) -> verify(checkPayload(serial, machineId, c), s) }
            .mapNotNull { runCatching { OffsetDateTime.parse(it.first) }.getOrNull() }
            .maxOrNull()
    }

    /** 마지막 확인 뒤 인터넷 없이 쓸 수 있는 날 수. */
    private const val OFFLINE_DAYS = 7L

    /** 마지막 확인 후 7일 안이면 유효. 확인 증표가 없으면 처음 부른 시각을
     *  유예 출발점으로 저장해 그때부터 7일을 센다. 시스템 시계가 기준 시각보다
     *  1시간 넘게 과거로 돌려져 있으면 거부해 온라인 확인을 강제한다. */
    private fun recentlyChecked(serial: String): Boolean {
        val now = OffsetDateTime.now()
        // With no verified proof, the grace start is stored on first use, so restarting the app
        // doesn't restart the seven days. activate() clears it.
        val last = lastCheck(serial)
            ?: (prefs.get("grace.$serial", null)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
                ?: now.also { prefs.put("grace.$serial", it.toString()); runCatching { prefs.flush() } })
        // A clock set more than one hour before the last verified check or grace start gives
        // false, so a rollback can't stretch the offline window. For example, last check at 10:00
        // and now 08:30 fails, but now 09:30 passes.
        if (now.isBefore(last.minusHours(1))) return false  // 시계가 한참 과거: 재확인 강제
        // The window is end-exclusive. A check at 10:00 on one day is valid until just before
        // 10:00 seven days later.
        return now.isBefore(last.plusDays(OFFLINE_DAYS))
    }

    private fun post(path: String, body: String, timeoutSec: Long = 12): java.net.http.HttpResponse<String> {
        val client = java.net.http.HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build()
        return client.send(
            HttpRequest.newBuilder(URI.create(server.trimEnd('/') + path))
                .timeout(Duration.ofSeconds(timeoutSec))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Only string-valued fields are found. A number or null there gives null.
     */
    private fun jsonField(body: String, n: String) =
        Regex(""""$n"\s*:\s*"([^"]*)"""").find(body)?.groupValues?.get(1)

    enum class CheckResult { OK, BLOCKED, OFFLINE, NONE }

    /* --- 백그라운드 재확인 --- */
    /** 백그라운드 확인이 끝나면 호출된다(UI 갱신용, EDT 밖에서 발생). */
    @Volatile var onChecked: (() -> Unit)? = null

    fun launchCheck() {
        // NeedCheck runs the check on the caller's thread. Licensed runs it on a daemon thread
        // that won't keep the JVM alive, and onChecked fires on that thread.
        when (state()) {
            is State.NeedCheck -> checkOnline()
            is State.Licensed -> Thread { checkOnline(); onChecked?.invoke() }.apply { isDaemon = true; name = "moa-license-check"; start() }
            else -> {}
        }
    }

    /** 온라인 확인 + 증표 갱신 + 정지 판정. 네트워크를 쓰므로 오래 걸릴 수 있다. */
    fun checkOnline(): CheckResult {
        if (server.isEmpty() || publicKey.isEmpty()) return CheckResult.NONE
        val lic = readLicense() ?: return CheckResult.NONE
        // A blocked key is not re-checked online. Only a new activate() on this PC clears the
        // block.
        if (blockedReason(lic.serial) != null) return CheckResult.BLOCKED
        val resp = try {
            post("/api/check", """{"serial":"${lic.serial}","machine":"$machineId","app":"$APP_VERSION"}""")
        } catch (e: Exception) { return CheckResult.OFFLINE }    // 네트워크 불가: 마지막 확인 기준 유예 적용
        return when (resp.statusCode()) {
            // This returns OK even when checked or csig is missing or fails to verify. In that
            // case nothing is saved and NeedCheck stays until a valid proof arrives.
            200 -> { saveCheck(lic.serial, jsonField(resp.body(), "checked"), jsonField(resp.body(), "csig")); CheckResult.OK }
            403, 404, 409 -> {
                // 만료는 정지가 아니다: 만료 여부는 로컬의 만료 시각으로 따로 판정한다.
                if (jsonField(resp.body(), "code") == "expired") CheckResult.OK
                else { block(lic.serial, jsonField(resp.body(), "message") ?: "사용할 수 없는 제품 키예요."); CheckResult.BLOCKED }
            }
            else -> CheckResult.OFFLINE   // 5xx 등 일시 장애: 증표를 바꾸지 않음
        }
    }

    /** 이 PC의 등록을 해제한다(다른 PC로 옮길 때). 실패하면 오류 문구를 돌려준다. */
    fun deactivate(): String? {
        val lic = readLicense() ?: return "등록된 제품 키가 없어요."
        val resp = try {
            post("/api/deactivate", """{"serial":"${lic.serial}","machine":"$machineId","app":"$APP_VERSION"}""", 20)
        } catch (e: Exception) {
            return "등록 서버에 연결하지 못했어요. 인터넷 연결을 확인해 주세요."
        }
        // A 409 is handled like 200, so the local record is still removed.
        if (resp.statusCode() != 200 && resp.statusCode() != 409) return jsonField(resp.body(), "message") ?: "해제하지 못했어요(${resp.statusCode()})."
        // 서버 해제 완료: 이 PC에서 키를 막고 로컬 기록을 지운다.
        block(lic.serial, "이 PC에서 등록을 해제했어요. 다른 PC에서 같은 키를 넣어 쓸 수 있어요.")
        // Only the user file is deleted. A machine-level file with the same serial stays, but the
        // block set above makes it show as Revoked.
        runCatching { if (file.exists()) file.delete() }
        prefs.remove("chk.${lic.serial}"); runCatching { prefs.flush() }
        return null
    }

    /** 라이선스 파일 하나를 읽어 서명과 이 PC 바인딩을 검증한다. */
    private fun readLicenseFile(f: File): State.Licensed? {
            val p = java.util.Properties().also { pr -> f.inputStream().use { s -> pr.load(s) } }
            val serial = p.getProperty("serial") ?: return null
            val mc = p.getProperty("machine") ?: return null
            val plan = p.getProperty("plan") ?: return null
            val act = p.getProperty("activated") ?: return null
            val exp = p.getProperty("expires") ?: return null
            // The machine is compared before the signature check, so a file from another PC is
            // rejected without verifying.
            if (mc != machineId) return null                             // 다른 PC의 라이선스는 여기서 안 풀림
            if (!verify(payload(serial, mc, plan, act, exp), p.getProperty("sig") ?: return null)) return null
            // LIFE 는 만료 없음("NEVER"). 그 외엔 만료일/시각 파싱.
            return State.Licensed(serial, plan, LocalDate.parse(act.take(10)), parseExpires(exp))
    }

    /** 만료 시각 파싱. 'yyyy-MM-dd'=그날 끝, 그보다 긴 값=시각까지 있는 OffsetDateTime,
     *  'NEVER'=만료 없음(LIFE). 만료 없음은 null 로 돌려준다. */
    internal fun parseExpires(exp: String): LocalDateTime? =
        if (exp == "NEVER") null
        else if (exp.length > 10) java.time.OffsetDateTime.parse(exp).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime()
        else java.time.LocalDate.parse(exp).atTime(23, 59, 59)

    /** 만료 표시 날짜를 현재 언어로. 한국어는 '2026. 7. 6.' 꼴, 다른 언어는 UI 언어
     *  로케일의 보통 날짜 꼴로 쓴다. 24H 플랜만 만료 시각 "HH:mm" 을 붙인다. */
    fun dateText(e: LocalDateTime, plan: String): String {
        // Only the 24H plan shows the hour and minute.
        val time = if (plan == "24H") String.format(" %02d:%02d", e.hour, e.minute) else ""
        if (I18n.isKo()) return "${e.year}. ${e.monthValue}. ${e.dayOfMonth}." + time
        // "zh" is shown as zh-TW and "en" as en-US. Other language codes are used as tags
        // directly.
        val loc = Locale.forLanguageTag(if (I18n.lang == "zh") "zh-TW" else if (I18n.lang == "en") "en-US" else I18n.lang)
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(loc).format(e) + time
    }
    /** 상태 문구의 "…까지" 꼴도 언어별로 자연스럽게. */
    fun untilText(e: LocalDateTime, plan: String): String =
        if (I18n.isKo()) dateText(e, plan) + "까지" else I18n.tf("{0}까지", dateText(e, plan))

    /** 입력 키를 정규 꼴(MOA-XXXXX-… 또는 해외 키의 8자리씩 4묶음 hex)로 바꾼다.
     *  어느 꼴에도 맞지 않으면 앞뒤 공백만 지워 대문자로 돌려준다. */
    fun normalize(s: String): String {
        // Case and separators are dropped first. 32 hex characters become 8-8-8-8, and 20
        // characters, with or without a leading MOA, become MOA-5-5-5-5.
        val clean = s.uppercase().filter { it.isLetterOrDigit() }
        if (clean.length == 32 && clean.all { it in '0'..'9' || it in 'A'..'F' })
            return clean.chunked(8).joinToString("-")
        val body = clean.removePrefix("MOA")
        // Anything else comes back trimmed and uppercased, so activate() rejects it with the
        // format message.
        return if (body.length == 20) "MOA-" + body.chunked(5).joinToString("-") else s.trim().uppercase()
    }

    /* --- 만료 안내: 정품 키의 남은 기간이 7일 이내면 하루 한 번 연장 안내를 띄운다. --- */
    fun remindExpiry(owner: java.awt.Component?) {
        val lic = state() as? State.Licensed ?: return
        val exp = lic.expires ?: return
        // Hours are rounded up to days: 30 hours gives (30+23)/24 = 2, 1 hour gives 1, and under
        // an hour gives 0. Eight days (192 hours) gives 8 and is skipped.
        val daysLeft = ((java.time.Duration.between(LocalDateTime.now(), exp).toHours() + 23) / 24).toInt()
        if (daysLeft !in 0..7) return
        val today = LocalDate.now().toString()
        if (prefs.get("remind.day", "") == today) return              // 하루 1회
        // The day is marked before the dialog opens, so closing it still counts as today's
        // reminder.
        prefs.put("remind.day", today); runCatching { prefs.flush() }
        val link = buyUrl(lic.serial)
        val daysText = "${I18n.t(planName(lic.plan))} · ${untilText(exp, lic.plan)}"
        val msg = daysText + "\n" + I18n.t("1년 라이선스로 이어서 쓸 수 있어요.")
        val btn = I18n.t("1년 라이선스로 계속 쓰기")
        val r = MDialog.ask(owner, I18n.tf("라이선스가 {0}일 남았어요", daysLeft), msg,
            listOf(I18n.t("닫기"), btn), 1)
        if (r == 1) openUrl(link)
    }

    /** 제품 등록 창. 상태와 키 입력란을 보여 주고, 등록된 키가 있으면
     *  (정품·확인 필요·만료) '이 PC에서 등록 해제' 버튼도 단다.
     *  키 입력 실패는 서버 문구나 짧은 안내로 보여 준다. */
    fun showDialog(owner: Window?) {
        val dlg = JDialog(owner, "모아 제품 등록", Dialog.ModalityType.APPLICATION_MODAL)
        val st = state()
        val status = label(statusText(), 15f, bold = true)
        // 상태 표시 점: 편집할 수 있으면 초록, 아니면 빨강.
        val dot = object : JComponent() {
            init { preferredSize = Dimension(10, 10) }
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // canEdit() is evaluated on every paint, so the repaint after activation updates
                // the colour.
                g2.color = if (canEdit()) Moa.ok else Moa.danger
                g2.fillOval(0, (height - 10) / 2, 10, 10)
                g2.dispose()
            }
        }
        val field = MField(36, "MOA-XXXXX-XXXXX-XXXXX-XXXXX").apply {
            font = Font(Font.MONOSPACED, Font.PLAIN, 15); preferredSize = Dimension(380, 40)
        }
        val msg = label(" ", 13f, color = Moa.inkSoft)
        val ok = MButton("등록", null, BtnStyle.PRIMARY)
        ok.addActionListener { showDialogRun(ok, msg, field, status, dot) }
        field.addActionListener { showDialogRun(ok, msg, field, status, dot) }

        val body = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = javax.swing.border.EmptyBorder(26, 30, 24, 30)
            background = Moa.panel
        }
        fun leftAligned(c: JComponent): JComponent { c.alignmentX = Component.LEFT_ALIGNMENT; return c }
        body.add(leftAligned(label("제품 등록", 20f, bold = true)))
        body.add(Box.createVerticalStrut(14))
        body.add(leftAligned(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false; add(dot); add(status) }))
        if (st is State.Licensed) {
            val sn = st.serial
            val pc = System.getenv("COMPUTERNAME") ?: ""
            body.add(leftAligned(label("번호 $sn  ·  이 PC $pc", 12.5f, color = Moa.inkFaint)))
        }
        if (st is State.Revoked) {
            body.add(leftAligned(label("<html><div style='width:420px'>${st.reason}</div></html>", 12.5f, color = Moa.danger)))
        }
        // 등록된 키가 있으면: 이 PC에서 등록 해제(다른 PC로 옮기기).
        if (st is State.Licensed || st is State.NeedCheck || st is State.Expired) {
            body.add(Box.createVerticalStrut(8))
            body.add(leftAligned(MButton("이 PC에서 등록 해제", null, BtnStyle.SECONDARY, onClick = {
                val ok = MDialog.ask(dlg, "이 PC에서 등록을 해제할까요?",
                    "해제하면 이 PC에서는 문서를 고칠 수 없고, 다른 PC에 같은 키를 넣어 쓸 수 있어요.\n사용 기간은 멈추지 않고 이어서 흘러가요.",
                    listOf("취소", "해제"), 1, true) == 1
                if (ok) {
                    val err = deactivate()
                    if (err == null) { MDialog.ask(dlg, "해제했어요", "다른 PC의 모아 프로그램에서 같은 제품 키를 넣어 주세요.", listOf("확인")); dlg.dispose() }
                    else MDialog.ask(dlg, "해제하지 못했어요", err, listOf("확인"))
                }
            })))
        }
        body.add(Box.createVerticalStrut(20))
        body.add(leftAligned(label("제품 키", 13f, bold = true)))
        body.add(Box.createVerticalStrut(8))
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(field); add(Box.createHorizontalStrut(10)); add(ok) }
        body.add(leftAligned(row))
        body.add(Box.createVerticalStrut(10))
        body.add(leftAligned(msg))
        body.add(Box.createVerticalStrut(16))
        body.add(leftAligned(label(
            "<html><div style='width:420px;line-height:1.5'>구매 확인 메일의 제품 키(MOA-로 시작하는 25자리, 해외 구매는 8자리씩 4묶음)를 넣어 주세요. 등록·확인할 때 키와 이 PC의 식별값(암호화된 값)만 보내고 문서 내용은 보내지 않아요. 실행할 때 라이선스를 확인하며, 인터넷이 없어도 마지막 확인 뒤 7일까지 쓸 수 있어요. 키 1개는 PC 1대에 등록돼요. PC를 바꾸면 이 창에서 '이 PC에서 등록 해제' 뒤 새 PC에 넣어 주세요.</div></html>",
            12.5f, color = Moa.inkFaint)))

        dlg.contentPane = body
        dlg.pack()
        dlg.isResizable = false
        dlg.setLocationRelativeTo(owner)
        dlg.isVisible = true
    }

    /** 응답 본문에서 문자열 필드를 꺼낸다. */
    private fun activateField(resp: java.net.http.HttpResponse<String>, n: String) =
        Regex(""""$n"\s*:\s*"([^"]*)"""").find(resp.body())?.groupValues?.get(1)

    private fun showDialogRun(ok: MButton, msg: JLabel, field: MField, status: JLabel, dot: JComponent) {
        // This runs on the EDT. The button stays disabled until done(), which prevents a second
        // request while one is pending.
        ok.isEnabled = false; msg.foreground = Moa.inkSoft; msg.text = "등록 서버에 확인하는 중…"
        object : SwingWorker<State.Licensed, Unit>() {
            override fun doInBackground() = activate(field.text)
            override fun done() {
                ok.isEnabled = true
                try {
                    get(); status.text = statusText(); dot.repaint()
                    msg.foreground = Moa.ok; msg.text = "등록되었습니다. 감사합니다."
                } catch (e: java.util.concurrent.ExecutionException) {
                    msg.foreground = Moa.danger
                    // Only ActivationError text is shown. Any other failure gets the generic
                    // message.
                    val m = (e.cause as? ActivationError)?.message ?: "등록하지 못했습니다."
                    // 긴 문구는 창을 넓히지 말고 줄나눔한다(좁은 창에서 한 줄이면 잘려 보인다).
                    msg.text = "<html><div style='width:380px'>$m</div></html>"
                }
            }
        }.execute()
    }

    /** 등록 실패를 사용자에게 보여 줄 문구와 함께 알리는 예외. */
    class ActivationError(msg: String) : Exception(msg)

    /** 키로 온라인 등록해 라이선스를 저장하고 그 상태를 돌려준다(네트워크 필수).
     *  문제가 있으면 ActivationError(문구)를 던진다. */
    fun activate(serialIn: String): State.Licensed {
        val serial = normalize(serialIn)
        if (!MOA_RE.matches(serial) && !GUMROAD_RE.matches(serial)) throw ActivationError("제품 키 형식이 맞지 않아요. 구매 확인 메일의 키(MOA-로 시작하는 25자리, 또는 8자리씩 4묶음)를 그대로 넣어 주세요.")
        if (server.isEmpty() || publicKey.isEmpty()) throw ActivationError("이 프로그램에는 등록 서버 정보가 들어 있지 않습니다. 판매처에 문의해 주세요.")

        /**
         * pcName is cut to 40 characters and its double quotes removed, so the JSON string stays
         * closed.
         */
        val body = """{"serial":"$serial","machine":"$machineId","pcName":"${(System.getenv("COMPUTERNAME") ?: "PC").take(40).replace("\"", "")}","app":"$APP_VERSION"}"""
        // 등록 서버에서 서명된 라이선스를 받는다.
        val resp: java.net.http.HttpResponse<String> = try {
            val client = java.net.http.HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            client.send(
                HttpRequest.newBuilder(URI.create(server.trimEnd('/') + "/api/activate"))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            throw ActivationError("등록 서버에 연결하지 못했습니다. 인터넷 연결을 확인해 주세요.")
        }
        if (resp.statusCode() != 200) throw ActivationError(activateField(resp, "message") ?: "등록하지 못했습니다(${resp.statusCode()}).")

        // 응답 서명과 키·PC 바인딩을 검증해 위조 응답을 거절한다.
        val plan = activateField(resp, "plan") ?: throw ActivationError("서버 응답이 올바르지 않습니다.")
        val activated = activateField(resp, "activated")!!
        val expires = activateField(resp, "expires")!!
        val sig = activateField(resp, "sig")!!
        /**
         * The response must name this serial and this machine, and carry a valid signature, before
         * anything is written.
         */
        if (activateField(resp, "machine") != machineId || activateField(resp, "serial") != serial ||
            !verify(payload(serial, machineId, plan, activated, expires), sig)
        ) throw ActivationError("서버 응답의 서명이 올바르지 않습니다.")

        val p = java.util.Properties().apply {
            put("serial", serial); put("machine", machineId); put("plan", plan)
            put("activated", activated); put("expires", expires); put("sig", sig)
        }
        /**
         * This overwrites any earlier user license file.
         */
        file.outputStream().use { p.store(it, "Moa license") }
        unblock(serial)   // 이 PC에서 막혔던 키를 다시 등록하면 막힘을 푼다
        /**
         * Re-activating starts the offline count from the new proof, or from a fresh grace start
         * if the response has none.
         */
        prefs.remove("grace.$serial")
        saveCheck(serial, activateField(resp, "checked"), activateField(resp, "csig"))
        /**
         * Reading back from disk confirms the saved file verifies. A mismatched serial is reported
         * as a save failure.
         */
        return readLicense()?.takeIf { it.serial == serial } ?: throw ActivationError("등록 정보를 저장하지 못했습니다.")
    }

    /** 상태 줄 문구. 정품은 플랜과, 만료일이 있으면 만료일도 함께 보여 준다. */
    fun statusText(): String = when (val s = state()) {
        is State.Licensed -> {
            val tail = s.expires?.let { " · ${untilText(it, s.plan)}" } ?: ""   // LIFE: 만료 표시 없음(예: '정품 · 영구')
            if (I18n.isKo()) "정품 · " + planName(s.plan) + tail else I18n.tf("정품 · {0}", planName(s.plan)) + tail
        }
        is State.Trial -> "체험판 · ${s.daysLeft}일 남음"
        is State.TrialOver -> if (TRIAL_DAYS == 0) "제품 등록 필요" else "체험 기간 끝 · 보기만 가능"
        is State.Expired -> if (I18n.isKo()) "사용 기간 끝(${dateText(s.expires, s.plan)}) · 보기만 가능" else I18n.tf("사용 기간 끝({0}) · 보기만 가능", dateText(s.expires, s.plan))
        is State.NeedCheck -> "인터넷에 연결해 라이선스를 확인해 주세요 · 보기만 가능"
        is State.Revoked -> "사용할 수 없는 제품 키 · 보기만 가능"
    }

    /**
     * 편집이 막혔을 때 띄우는 안내. 모아 대화상자로 띄운다.
     * NeedCheck 면 [지금 확인]=온라인 재확인, Expired 면 [다시 구매]=구매처·[제품 키 넣기]=등록창,
     * 그 밖엔 [제품 등록]=등록창, [닫기].
     */
    fun showLocked(owner: Component?) {
        val parent = owner?.let { javax.swing.SwingUtilities.getWindowAncestor(it) ?: it as? Window }
        val s = state()
        // 확인만 필요한 정품 키면 구매 안내 대신 재확인을 먼저 제안한다.
        if (s is State.NeedCheck) {
            val r = MDialog.ask(owner, "라이선스 확인이 필요해요",
                "인터넷 없이 7일이 지났어요.\n인터넷에 연결한 뒤 [지금 확인]을 눌러 주세요.",
                listOf("닫기", "지금 확인"), 1)
            // Only a network failure gets a follow-up message here. BLOCKED and OK close silently.
            if (r == 1 && checkOnline() == CheckResult.OFFLINE)
                MDialog.ask(owner, "확인하지 못했어요",
                    "등록 서버에 연결하지 못했어요. 인터넷 연결을 확인해 주세요.",
                    listOf("확인"))
            return
        }
        if (s is State.Expired) {
            val msg = statusText() + "\n다시 구매하면 새 제품 키로 이어서 쓸 수 있어요."
            when (MDialog.ask(owner, "라이선스가 끝났어요", msg, listOf("닫기", "다시 구매", "제품 키 넣기"), 1)) {
                1 -> openUrl(buyUrl(s.serial))
                2 -> showDialog(parent)
            }
        } else {
            val msg = statusText() + "\n문서를 고치고 저장하려면 제품을 등록해 주세요."
            if (MDialog.ask(owner, "제품 등록이 필요합니다", msg, listOf("닫기", "제품 등록"), 1) == 1)
                showDialog(parent)
        }
    }

    private fun openUrl(u: String) {
        runCatching { java.awt.Desktop.getDesktop().browse(URI.create(u)) }
    }
}

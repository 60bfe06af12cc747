/*
 * Checks that I18n.tf fills numbered placeholders, that setting lang to "en" stores it in user
 * Preferences, and that translation covers plain keys, keys with numbers and installed JLabels
 * while unknown text passes through unchanged; the finally block restores the previous language.
 */
package app.moa.desktop

import java.util.prefs.Preferences
import javax.swing.JLabel
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class I18nTest {
    @Test
    fun switchToEnglishPersistsAndTranslatesWhileUnknownTextPassesThrough() {
        val before = I18n.lang
        try {
            assertEquals("3 / 5쪽", I18n.tf("{0} / {1}쪽", 3, 5))
            I18n.lang = "en"
            assertEquals("en", Preferences.userRoot().node("moa/settings").get("lang", null))
            assertEquals("Recent documents", tr("최근 문서"))
            assertEquals("See all  (7)", I18n.tf("모두 보기  ({0}개)", 7))
            assertEquals("See all  (12)", I18n.t("모두 보기  (12개)"))
            assertEquals("표에 없는 말", I18n.t("표에 없는 말"))
            I18n.install()
            val tab = JLabel("검토")
            JPanel().add(tab)
            assertEquals("Review", tab.text)
        } finally {
            I18n.lang = before
        }
    }
}

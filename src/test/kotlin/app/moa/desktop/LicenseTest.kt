/*
 * Starts the license server on port 0, so the system picks a free port, and points License at it
 * through the moa.license.server property. Activation must throw ActivationError with the given
 * message, and editing must stay locked; cleanup stops the server and clears the property.
 */
package app.moa.desktop

import app.moa.licenseserver.start
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LicenseTest {
    @Test
    fun activationAgainstTheStandInServerIsRefused() {
        val server = start(0)
        try {
            System.setProperty("moa.license.server", "http://127.0.0.1:${server.address.port}")
            val e = assertThrows<License.ActivationError> { License.activate("MOA-AAAAA-BBBBB-CCCCC-DDDDD") }
            assertEquals("이 제품 키는 등록할 수 없어요.", e.message)
            assertFalse(License.canEdit())
        } finally {
            server.stop(0)
            System.clearProperty("moa.license.server")
        }
    }
}

/*
 * Any mouse click on the component opens the purchase page through License.openUrl.
 */
package app.moa.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class BuyMouseListener : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        License.openUrl("https://shop.example/business/buy?product=office")
    }
}

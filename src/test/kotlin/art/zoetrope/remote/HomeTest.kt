/*
 * Robolectric UI tests for the home screen. Each test launches MainActivity under a Compose rule,
 * drives it through visible labels, tags and content descriptions, and checks the outcome on
 * screen and in the DeviceStore reached through compose.store. Frames are usually added directly
 * with store.connect so a test starts on a populated home screen. The connection dialog, nearby
 * discovery, removal, groups, ordering and demo mode are then exercised through clicks. Store
 * changes are checked behind waitFor or waitForText rather than at once, since the tests expect
 * them to land asynchronously.
 */
package art.zoetrope.remote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the Compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val fresh = freshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Restricts the match to nodes under a dialog, so a dialog button such as Remove or Delete is
     * found even when the screen behind it shows the same label.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun homeStartsAndAddsAFrameThroughTheDialog() {
        compose.onNodeWithText("Add Zoetrope").assertIsDisplayed()
        compose.onNodeWithContentDescription("Add Zoetrope").performClick()
        compose.onNodeWithTag("connection-host").performTextInput("8.8.8.8")
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Use a local or Tailscale IP address.")
        compose.onNodeWithTag("connection-host").performTextReplacement(Frames.atelier)
        compose.onNodeWithText("Custom token").performClick()
        compose.onNodeWithTag("connection-token").performTextInput(Frames.token)
        compose.onNodeWithText("Connect").performClick()
        // Success opens the frame's page.
        compose.waitForText("Control")
        compose.onNodeWithTag("device-status").assertIsDisplayed()
    }

    @Test fun connectionSettingsReconnectTheSavedFrame() {
        val store = compose.store
        val device = store.connect(Frames.bureau)
        compose.openCard("Bureau")
        compose.onNodeWithContentDescription("Connection settings").performClick()
        // The settings dialog opens prefilled with the saved host, so pressing Connect reconnects
        // that same entry.
        compose.onNodeWithTag("connection-host").assertTextContains(Frames.bureau)
        compose.onNodeWithText("Connect").performClick()
        // generation 1 marks exactly one reconnect of this device object; also waiting for
        // connecting to clear means the list below is read after the attempt finished.
        waitFor { device.generation == 1 && !store.connecting }
        // The reconnect must reuse the saved device, not add a second entry.
        assertEquals(listOf(device), store.devices.toList())
    }

    @Test fun nearbyServiceAppearsAndATapConnectsIt() {
        val store = compose.store
        // The Robolectric shadow of NsdManager exposes the listeners the app registered, letting
        // the test play the system's part in discovery.
        val nsd = shadowOf(compose.activity.getSystemService(NsdManager::class.java))
        // The test waits until a listener for the service type exists before reporting a found
        // service to it.
        waitFor { nsd.getDiscoveryListeners(Discovery.ServiceType)?.isNotEmpty() == true }
        val found = NsdServiceInfo().apply { serviceName = "Bureau"; serviceType = Discovery.ServiceType }
        nsd.getDiscoveryListeners(Discovery.ServiceType)!!.single().onServiceFound(found)
        // After onServiceFound the app is expected to request resolution; the test then resolves
        // with port 80 and the bureau address.
        waitFor { nsd.getResolveListeners(found)?.isNotEmpty() == true }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(found.apply {
            port = 80
            hostAddresses = listOf(InetAddress.getByName(Frames.bureau))
        })
        // The resolved address shows as a nearby entry; tapping it connects, and once that device
        // is saved and online the nearby list is expected to be empty.
        compose.waitForText(Frames.bureau)
        compose.onNodeWithText(Frames.bureau).performClick()
        waitFor { store.devices.any { it.saved.host == Frames.bureau && it.online } }
        assertTrue(store.nearby.isEmpty())
    }

    @Test fun removingAFrameAsksFirst() {
        val store = compose.store
        store.connect(Frames.bureau)
        compose.waitForText("Bureau")
        // The card's Remove only opens a confirmation; nothing is deleted until the dialog's own
        // Remove is pressed.
        compose.onNodeWithText("Remove").performClick()
        compose.onNode(hasText("Remove this saved connection", substring = true)).assertIsDisplayed()
        inDialog("Remove").performClick()
        waitFor { store.devices.isEmpty() }
        compose.onNodeWithText("Add Zoetrope").assertIsDisplayed()
    }

    @Test fun groupsAreCreatedEditedAndDeleted() {
        val store = compose.store
        store.connect(Frames.atelier, Frames.token)
        store.connect(Frames.bureau)
        compose.onNodeWithText("Create Group").performClick()
        compose.onNode(hasSetTextAction() and hasText("Group name")).performTextInput("Studio")
        inDialog("Atelier").performClick()
        inDialog("Bureau").performClick()
        inDialog("Save Changes").performScrollTo().performClick()
        // The summary text confirms both selected members joined the group and both are connected.
        compose.onNodeWithTag("home").performScrollToNode(hasText("ZOE group · 2/2 connected"))
        compose.onNodeWithContentDescription("Edit Studio").performClick()
        compose.onNode(hasSetTextAction() and hasText("Studio")).performTextReplacement("Gallery")
        inDialog("Save Changes").performScrollTo().performClick()
        // Saving the edit renames the existing group in place; single() also fails if a second
        // group was created.
        assertEquals("Gallery", store.collection.groups.single().saved.name)
        compose.onNodeWithTag("home").performScrollToNode(hasText("Gallery"))
        compose.onNodeWithContentDescription("Edit Gallery").performClick()
        inDialog("Delete Group").performScrollTo().performClick()
        // Delete Group opens a further confirmation, answered by Delete.
        inDialog("Delete").performClick()
        waitFor { store.collection.groups.isEmpty() }
        // Deleting the group leaves both member devices saved.
        assertEquals(2, store.devices.size)
    }

    @Test fun arrangeHomeMovesAnEntryAndTheOrderSurvivesARestart() {
        val store = compose.store
        val atelier = store.connect(Frames.atelier, Frames.token)
        val bureau = store.connect(Frames.bureau)
        compose.onNodeWithText("Arrange Home").performClick()
        compose.onNodeWithContentDescription("Move Bureau up").performClick()
        inDialog("Done").performClick()
        // Home order entries are keys of the form device:<id>; moving Bureau up once puts it ahead
        // of Atelier, which was connected first.
        val order = listOf("device:${bureau.saved.id}", "device:${atelier.saved.id}")
        assertEquals(order, store.collection.homeOrder)
        // A new DeviceStore built on the app reads the saved order back, which stands for the
        // order surviving a restart.
        assertEquals(order, DeviceStore(app).collection.homeOrder)
    }

    @Test fun demoModeShowsTheDemoFrame() {
        // The demo extra is read when the activity is created, so the activity is recreated after
        // setting it.
        compose.activityRule.scenario.onActivity { it.intent.putExtra("demo", true); it.recreate() }
        compose.onNodeWithText("Demo Zoetrope").performClick()
        compose.waitForText("Control")
        compose.onNodeWithTag("device-status").assertIsDisplayed()
        compose.onNodeWithText("Advanced Settings").assertIsDisplayed()
    }
}

/*
 * The settings page's account row opens the account page, or says where to change it.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

/**
 * The settings list is built by the host, so the test locates the account row through the host's
 * own panel and control rather than fixed coordinates.
 */
public class ExtraAccountLinksTest {

	@Test public void accountRowNamesThePage() {
		// Puts AWT in headless mode before the host loop is created, since the property is read
		// when AWT first starts.
		System.setProperty("java.awt.headless", "true");
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "tab 6 1", "frames 1");
		// The account row is the last row of the General list, so its index is the list size minus
		// one rather than a fixed number.
		int list = host.client.botSettingsControl(), row = host.client.botSettingsPanel().getListSize(list) - 1;
		assertEquals("@whi@Change password", host.client.botSettingsPanel().getControlListString(list, row));
		// Rows start at y 100 and sit 14 apart, and adding 7 aims at the middle of a row: row 5,
		// for example, is clicked at y 177.
		String out = host.run("click 330 " + (100 + row * 14 + 7));
		assertTrue(out, out.contains("> browse https://www.account-site.example/password"));
		assertTrue(out, out.contains("chat: Change it on the website: www.account-site.example/password"));
		// shown() turns a page path into the scheme-less form the chat line uses, here for an
		// arbitrary path.
		assertEquals("www.account-site.example/a/b", AccountLinks.shown("a/b"));
	}
}

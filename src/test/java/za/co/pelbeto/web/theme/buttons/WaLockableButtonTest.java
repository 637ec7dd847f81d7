/*
 * Renders a lockable button with an icon and a label, then checks that its HTML ties disabled,
 * aria-disabled, the locked class and click blocking to app.locked.
 */
package za.co.pelbeto.web.theme.buttons;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class WaLockableButtonTest
{
	@Test
	void iconAndTextButtonFollowsTheLock()
	{
		String html = new WaLockableButton("lock", "Save farm").toString();

		// Each binding is checked on its own, so a failure message names the binding that is
		// missing.
		for (String binding : new String[]{"[disabled]=\"app.locked\"", "[aria-disabled]=\"app.locked\"", "[class.locked]=\"app.locked\"",
		                                   "(click)=\"app.locked ? $event.preventDefault() : null\""})
		{
			assertTrue(html.startsWith("<wa-button") && html.contains(binding), binding + " in " + html);
		}
		// The icon named lock must sit in the start slot, directly before the label text and with
		// nothing between them.
		assertTrue(html.matches("<wa-button[^>]*><wa-icon [^>]*name=\"lock\"[^>]*slot=\"start\"[^>]*></wa-icon>Save farm</wa-button>"), html);
	}
}

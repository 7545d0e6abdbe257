/*
 * B dismisses a modal dialog and cancels the typed-amount prompt.
 */
package orsc.pad;

import orsc.HostLoop;
import orsc.enumerations.InputXAction;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Replays two B presses through the host loop: the first lands while the modal is open, the second
 * after the amount prompt has text. The output and the client's fields are checked only once both
 * presses have run.
 */
public class UiModalTest extends UiSessionTest {

	@Test
	public void backClosesTheModalAndTheAmountPrompt() throws Exception {
		HostLoop loop = start("", rest(2), press("B"), rest(2), press("B"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "open modal", "frames 4",
			"open amount", "type 12", "frames 4");
		assertTrue(out, out.contains("> dismiss"));
		assertEquals(InputXAction.ACT_0, loop.client.inputX_Action);
		// The 12 typed before B is gone, so cancelling the prompt clears the field too.
		assertEquals("", loop.client.inputTextCurrent);
	}
}

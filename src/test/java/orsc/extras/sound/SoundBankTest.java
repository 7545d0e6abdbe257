/*
 * The sounds.txt line rules the sound bank rests on, past those its self-test checks: trimming and
 * case, lines with no event or no file, the first '=' as the split, a later line winning, stock as
 * the first of several, and empty entries dropped.
 */
package orsc.extras.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundBankTest {

	@Test public void eachLineMapsAnEventByTheMapRules() {
		SoundBank b = new SoundBank();
		for (String line : new String[] {"  OpenDoor = door.ogg  ", "= nameless.ogg", "empty = ; ;", "eq = a=b.ogg",
			"twice = old.ogg", "twice = new.ogg", "mixed = stock ; door.ogg", "list = ; x.ogg ;; y.ogg ;"}) {
			b.parseLine(line);
		}
		assertEquals(5, b.size());
		assertEquals("door.ogg", b.pick("OPENDOOR"));
		assertFalse("a mapping with no file is not kept", b.has("empty"));
		assertEquals("a=b.ogg", b.pick("eq"));
		assertEquals("new.ogg", b.pick("twice"));
		assertNull("stock first is stock", b.pick("mixed"));
		assertFalse("stock among others is not the stock marker", b.isStock("mixed"));
		assertArrayEquals(new String[] {"x.ogg", "y.ogg"}, b.files("list"));
	}
}

/*
 * The estate definitions appended to the host's lists at load, and the plot tiles from the
 * server's lines painted on each loaded sector.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.DoorDef;
import com.openrsc.client.entityhandling.defs.GameObjectDef;
import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.model.Sector;
import com.openrsc.client.model.Tile;

import java.util.ArrayList;
import java.util.Collections;

import orsc.HostLoop;

import org.junit.Test;

public class ExtraEstateTest {

	@Test public void estateObjectsAndPlotTilesInTheWorld() {
		HostLoop host = new HostLoop();
		// Door 217 and item 1652 are estate definitions appended at load, so they resolve before
		// any login.
		assertEquals("Door", EntityHandler.getDoorDef(217).getName());
		assertEquals("items:estatesaw", EntityHandler.getItemDef(1652).spriteLocation);
		// An estate line carries a plot id and corner, then part and part count, then
		// dot-separated tiles; the tile at offset 1,2 from corner 100,200 lands on world 101,202,
		// checked below.
		String out = host.run("login Tester", "server ~~ESTATE~~7,100,200|1/1|1.2.0.5.0.0.3", "frames 1",
			"at 110 209", "object 1437 111 210", "frames 1");
		assertFalse(out, out.contains("chat: ~~ESTATE"));
		assertTrue(out, out.contains("> reload sector"));
		// the sector holding world 96..143 x 192..239
		Tile plotTile = host.client.sector.getTile(101 - 96, 202 - 192);
		assertEquals(5, plotTile.roofTexture);
		assertEquals(3, plotTile.horizontalWall);
		assertEquals(0, plotTile.verticalWall);
		// World 110,209 is offset 10,9 from the plot corner and gets ground texture 182 on plane
		// 0, although no tile in the line names it.
		assertEquals((byte) 182, host.client.sector.getTile(110 - 96, 209 - 192).groundTexture);
		// the weedy bed under the pointer offers its own command
		int[] at = new int[3];
		// Projects the centre of local tile 49,49, 128 units per tile plus 64, to screen, then
		// hovers 10 pixels above it.
		host.client.getScene().modProject(49 * 128 + 64, 0, 49 * 128 + 64, at);
		host.run("mouse " + at[0] + " " + (at[1] - 10), "frames 1");
		assertEquals("Rake", host.client.menuCommon.getItemLabel(0));
		assertEquals("@cya@Planter bed", host.client.menuCommon.getItemActor(0));
	}

	@Test public void tileSetsCommitWholeAndReloadOnlyOnChange() {
		// Drains any reload flag left by earlier tests so each takeReload below reflects only this
		// test's lines.
		while (EstateTiles.takeReload()) { }
		// a later line without its first is dropped but hidden
		assertTrue(EstateTiles.intercept("~~ESTATE~~8,0,0|2/2|1.1.0.1.0.0.0"));
		assertEquals(0, EstateTiles.tiles(8));
		EstateTiles.intercept("~~ESTATE~~8,0,0|1/2|1.1.0.1.0.0.0");
		assertEquals("not committed before the last line", 0, EstateTiles.tiles(8));
		// The trailing ';' adds an empty piece that is ignored; once the last part arrives the set
		// commits with both tiles.
		EstateTiles.intercept("~~ESTATE~~8,0,0|2/2|2.1.1.0.4.0.0;");
		assertEquals(2, EstateTiles.tiles(8));
		// A newly committed set raises one reload flag and takeReload clears it, so the second
		// call is false.
		assertTrue(EstateTiles.takeReload());
		assertFalse(EstateTiles.takeReload());
		EstateTiles.intercept("~~ESTATE~~8,0,0|1/1|1.1.0.1.0.0.0;2.1.1.0.4.0.0");
		assertFalse("the same set again", EstateTiles.takeReload());
		// The tile offsets are one lower so the world tiles are unchanged, yet the moved corner
		// alone asks for a reload.
		EstateTiles.intercept("~~ESTATE~~8,1,0|1/1|0.1.0.1.0.0.0;1.1.1.0.4.0.0");
		assertTrue("the corner moved", EstateTiles.takeReload());
		// a bad line is hidden and its set stays pending
		assertTrue(EstateTiles.intercept("~~ESTATE~~8,0,0|1/1|1.1.0.x.0.0.0"));
		assertTrue(EstateTiles.intercept("~~ESTATE~~8,0,0"));
		assertEquals(2, EstateTiles.tiles(8));
		// plane 1: no garden mud, and only its own plane's tiles; zero fields are left alone
		Sector sector = new Sector();
		// Preset roof 9 shows that a tile whose roof field is 0 leaves the existing value alone.
		sector.getTile(2, 1).roofTexture = 9;
		EstateTiles.apply(sector, 1, 48, 37);
		assertEquals(4, sector.getTile(2, 1).groundOverlay);
		assertEquals(9, sector.getTile(2, 1).roofTexture);
		// The tile with plane field 0 is skipped on plane 1, so its roof stays 0.
		assertEquals(0, sector.getTile(1, 1).roofTexture);
		assertEquals(0, sector.getTile(1 + 10, 9).groundTexture);
		// A null sector is accepted without throwing.
		EstateTiles.apply(null, 0, 48, 37);
	}

	@Test public void definitionAppendsRefuseMisalignedLists() {
		// Lists whose length does not line up with the estate ids are refused, so doors() and
		// objects() return false and leave the sizes unchanged.
		ArrayList<DoorDef> doors = new ArrayList<>(Collections.nCopies(3, (DoorDef) null));
		assertFalse(EstateDefs.doors(doors));
		assertEquals(3, doors.size());
		ArrayList<GameObjectDef> objects = new ArrayList<>(Collections.nCopies(1433, (GameObjectDef) null));
		assertFalse(EstateDefs.objects(objects));
		assertEquals(1433, objects.size());
		ArrayList<ItemDef> items = new ArrayList<>();
		// With 1654 items the estate icon indexes exist; icons() sets the sprite at 1653 in place
		// and leaves 1651 unset.
		for (int i = 0; i < 1654; i++) items.add(new ItemDef("", new String[0], false, false, 0, 0, i));
		EstateDefs.icons(items);
		assertEquals("items:estateoakplank", items.get(1653).spriteLocation);
		assertNull(items.get(1651).spriteLocation);
		// The ids on either side of 1437, 1469, 1487 and 1501 mark the edges of the ids the server
		// examines.
		int[] yes = {1437, 1468, 1469, 1487, 1501}, no = {1436, 1470, 1486, 1502};
		for (int id : yes) assertTrue("" + id, EstateDefs.serverExamine(id));
		for (int id : no) assertFalse("" + id, EstateDefs.serverExamine(id));
	}
}

/* Stand-in for the host client: Item is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.instances;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.ItemDef;

/** A stack of one item kind, as held in a bank preset. */
public class Item {
	private final int catalogID;
	private final int amount;
	private final boolean noted;

	public Item(int catalogID, int amount, boolean noted) {
		this.catalogID = catalogID;
		this.amount = amount;
		this.noted = noted;
	}

	public int getCatalogID() { return catalogID; }

	public ItemDef getItemDef() { return EntityHandler.getItemDef(catalogID); }

	public int getAmount() { return amount; }

	public boolean getNoted() { return noted; }
}

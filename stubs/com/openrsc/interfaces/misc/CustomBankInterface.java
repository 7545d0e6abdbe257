/* Stand-in for the host client: CustomBankInterface is the client's own class, not part of this layer. */
package com.openrsc.interfaces.misc;

public class CustomBankInterface {
}

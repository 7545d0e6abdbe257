/* Stand-in for the host client: InputXAction is the client's own class, not part of this layer. */
package orsc.enumerations;

/** What a typed-amount prompt is for; ACT_0 is no prompt. */
public enum InputXAction {
	ACT_0,
	BANK_WITHDRAW
}

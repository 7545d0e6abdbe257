/* Stand-in for the host client: Host is the client's own class, not part of this layer. */
package orsc.android;

public class Host {
}

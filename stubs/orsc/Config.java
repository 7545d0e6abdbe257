/* Stand-in for the host client: Config is the client's own class, not part of this layer. */
package orsc;

public class Config {
}

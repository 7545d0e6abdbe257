/* Stand-in for the host client: Network_Socket is the client's own class, not part of this layer. */
package orsc.net;

public class Network_Socket {
}

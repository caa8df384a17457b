package stubserver;

/**
 * A provider of stand-in services: the host names it serves and the handlers it registers on
 * the server. StubServer loads providers by fixed class names and creates each with its public
 * no-argument constructor.
 */
public interface Routes {
    String[] hosts();

    void register(StubServer server);
}

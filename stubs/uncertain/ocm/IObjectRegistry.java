// Stand-in for the host framework's object registry: the shared instances of a web application.
package uncertain.ocm;

public interface IObjectRegistry {

    void register(Object instance);

    /** The first registered instance of the type, or null. */
    <T> T lookup(Class<T> type);
}

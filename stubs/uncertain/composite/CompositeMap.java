// Stand-in for the host framework's CompositeMap: a plain map that holds a context's values.
package uncertain.composite;

import java.util.HashMap;

public class CompositeMap extends HashMap<String, Object> {
}

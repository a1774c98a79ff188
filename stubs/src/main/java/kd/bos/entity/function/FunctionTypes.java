// Stand-in for the platform class: a set of formula functions, by name.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

public class FunctionTypes {

    private final Set<String> names = new LinkedHashSet<>();

    public Set<String> getNames() {
        return names;
    }
}

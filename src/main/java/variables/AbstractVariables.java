package variables;

import java.util.Map;

import system.DebuggableSystem;
import system.MasterSystem;

/**
 * The variables of a system in named groups, in the order of the given map.
 */
public abstract class AbstractVariables
{

    protected static final Variable[] NO_VARIABLES = Variable.NO_VARIABLES;

    private final Map<String,Variable[]> groups;

    protected AbstractVariables(Map<String,Variable[]> groups)
    {
	// Kept as given, so group order is whatever order the map iterates in.
	this.groups = groups;
    }

    /**
     * The variables of the given system, or null for a system that has none.
     */
    public static AbstractVariables create(DebuggableSystem system)
    {
	// Only Master System has variables; any other system gets null, which callers must handle.
	return system instanceof MasterSystem ? new MasterSystemVariables((MasterSystem) system) : null;
    }

    public Map<String,Variable[]> getGroups()
    {
	return groups;
    }

    protected static String toEnabledString(boolean enabled)
    {
	return enabled ? "Enabled" : "Disabled";
    }
}

/*
 * Defines a node in a tree of inspectable values, each with a name, text value, type, optional
 * icon and children, that can also accept edits as text.
 */
package variables;

import java.awt.Component;

import javax.swing.Icon;

public interface Variable
{

    public static final Variable[] NO_VARIABLES = new Variable[0];


    public String getName();
    public String getValue();
    public String getDisplayValue();
    public String getType();

    public Icon getValueIcon(Component component);

    public Variable[] getVariables();

    public boolean isEditable();

    public void setValue(String value);
}

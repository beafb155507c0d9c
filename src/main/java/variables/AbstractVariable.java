/*
 * Base for variables with a fixed name and optional type: the display value is the raw value, and
 * unless overridden there is no icon, no children and no editing, with setValue ignoring its
 * input.
 */
package variables;

import java.awt.Component;

import javax.swing.Icon;

/**
 * A named variable; subclasses give the value and, where they can, children and editing.
 */
abstract class AbstractVariable implements Variable
{

    private final String name, type;

    AbstractVariable(String name)
    {
	// Without a type, getType returns null.
	this(name, null);
    }

    AbstractVariable(String name, String type)
    {
	this.name = name;
	this.type = type;
    }


    public String getName()
    {
	return name;
    }


    public String getType()
    {
	return type;
    }


    public String getDisplayValue()
    {
	return getValue();
    }


    public Icon getValueIcon(Component component)
    {
	return null;
    }


    public Variable[] getVariables()
    {
	return NO_VARIABLES;
    }


    public boolean isEditable()
    {
	return false;
    }


    public void setValue(String value)
    {
    }
}

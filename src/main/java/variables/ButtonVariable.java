/*
 * Exposes one button on one input port as an editable Boolean variable. Reads come from the
 * system's pressed state, and writes go through its override setter.
 */
package variables;

import system.MasterSystem;

class ButtonVariable extends AbstractVariable
{

    final InputPortVariable outer;
    private final MasterSystem sms;
    private final int port, button;

    ButtonVariable(InputPortVariable outer, String name, String type, MasterSystem system, int port, int button)
    {
	super(name, type);

	this.outer  = outer;
	this.sms    = system;
	this.port   = port;
	this.button = button;
    }


    public String getValue()
    {
	return Boolean.toString(sms.isButtonDown(port, button));
    }


    public boolean isEditable()
    {
	return true;
    }


    public void setValue(String value)
    {
	// Boolean.parseBoolean yields true only for "true" in any letter case, so any other text, null
	// included, sets the override to false.
	sms.setButtonDownOverride(port, button, Boolean.parseBoolean(value));
    }
}

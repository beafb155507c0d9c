/*
 * Presents a controller port as a variable whose value is the attached device's name. Its children
 * are one Boolean entry per button, built on demand from the system's button names.
 */
package variables;

import system.MasterSystem;

class InputPortVariable extends AbstractVariable
{

    private Variable[] variables;
    private final MasterSystem sms;
    private final int port;

    InputPortVariable(String name, MasterSystem system, int port)
    {
	super(name);

	// Starting empty means the first getVariables call builds the list, unless the port reports
	// zero buttons.
	variables = NO_VARIABLES;

	this.sms  = system;
	this.port = port;
    }


    public String getValue()
    {
	return sms.getInputDeviceName(port);
    }


    public Variable[] getVariables()
    {
	String[] buttonNames = sms.getButtonNames(port);

	// Rebuild the button list when the attached device changes
	if (variables.length != buttonNames.length)
	{
	    Variable[] vars = new Variable[buttonNames.length];

	    for (int i=0; i<buttonNames.length; i++)
	    {
		// %-7s pads each name on the right to seven characters, so "Up" becomes "Up" followed by
		// five spaces.
		vars[i] = new ButtonVariable(this, String.format("%-7s", buttonNames[i]), "Boolean", sms, port, i);
	    }

	    variables = vars;
	}

	return variables;
    }
}

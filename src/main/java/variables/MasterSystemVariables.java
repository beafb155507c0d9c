/*
 * Builds the tree of named variables for an emulated Master System or Game Gear and hands it, as
 * ordered categories, to the superclass constructor. Each category is an array of anonymous
 * variables that query the system or one of its component state objects whenever a value is read.
 * Register entries for the VDP, PSG and FM chips accept hex text and write it back through the
 * system's setters, ignoring text that fails to parse. Input ports are wrapped as
 * InputPortVariable nodes whose button children are built on demand.
 */
package variables;

import assembler.HexStrings;

import components.cartridge.SMSCartridge;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.LinkedHashMap;
import java.util.Map;

import system.GameGear;
import system.MasterSystem;

public final class MasterSystemVariables extends AbstractVariables
{

    /**
     * Indexed by VDP register number; its length, eleven, sets how many register entries are built
     * and the "[11]" text shown for the register group.
     */
    private static final String[] VDP_REGISTER_NAMES =
    {
	"Mode Control No. 1",
	"Mode Control No. 2",
	"Name Table Base Address",
	"Color Table Base Address",
	"Pattern Generator Table Base Address",
	"Sprite Attribute Table Base Address",
	"Sprite Pattern Generator Table Base Address",
	"Overscan/Backdrop Color",
	"Background X Scroll",
	"Background Y Scroll",
	"Line counter"
    };

    protected MasterSystemVariables(MasterSystem system)
    {
	super(createVariables(system));
    }

    /**
     * A LinkedHashMap keeps insertion order, so categories appear as system, VDP, PSG, Cartridge,
     * then FM, which is added only when the system reports FM hardware.
     */
    private static Map<String,Variable[]> createVariables(MasterSystem system)
    {
	Map<String,Variable[]> map = new LinkedHashMap<>();
	map.put(system instanceof GameGear ? "Game Gear" : "Master System", createSystemVariables(system));
	map.put("VDP",							   createVDPVariables(system));
	map.put("PSG",							   createPSGVariables(system));
	map.put("Cartridge",						     createCartridgeVariables(system));

	if (system.hasFM())
	{
	    map.put("FM", createFMVariables(system));
	}

	return map;
    }

    private static Variable[] createVDPVariables(MasterSystem system)
    {
	// All three entries and the register children read this one state object each time they are
	// queried.
	final TMS9918A.State vdp = system.getState().getVDPstate();
	final Variable[] registers = createVDPRegisterVariables(vdp, system);
	final String lengthString = new StringBuilder("[").append(VDP_REGISTER_NAMES.length).append("]").toString();

	return new Variable[]
	{
	    new AbstractVariable("Scanline")
		{
		    public String getValue()
		    {
			return Integer.toString(vdp.getLine());
		    }
		},
	    new AbstractVariable("VDP Address")
		{
		    public String getValue()
		    {
			return String.format("$%04X", vdp.getRegAddress());
		    }
		},
	    new AbstractVariable("VDP Registers")
		{
		    public String getValue()
		    {
			return lengthString;
		    }

		    public Variable[] getVariables()
		    {
			return registers;
		    }
		}
	};
    }

    private static Variable[] createVDPRegisterVariables(TMS9918A.State state, MasterSystem system)
    {
	Variable[] variables = new Variable[VDP_REGISTER_NAMES.length];

	for (int i=0; i<variables.length; i++)
	{
	    variables[i] = createVDPRegisterVariable(state, i, system);
	}

	return variables;
    }

    private static Variable createVDPRegisterVariable(final TMS9918A.State vdp, final int index, final MasterSystem sms)
    {
	// Bit names of the mode control registers, indexed by bit number
	final String[][] subNames =
	{
	    { "Sync enable", "Extra height enable/TMS9918 mode select", "Mode 4 enable",         "Shift sprites left 8 pixels", "Enable line interrupts", "Hide leftmost 8 pixels", "Horizontal scroll lock", "Vertical scroll lock" },
	    { "Doubled (stretched) sprites", "Large (tiled) sprites",   "Unused",                "240-line mode/TMS9918 mode select", "224-line mode/TMS9918 mode select", "Enable frame interrupts", "Enable display" } };

	Variable[] subVariables;

	if (index < subNames.length)
	{
	    subVariables = new Variable[subNames[index].length];

	    for (int i=0; i<subVariables.length; i++)
	    {
		// Children are listed from the highest bit down: for register 0, i = 0 gives bit 7,
		// "Vertical scroll lock", and i = 7 gives bit 0, "Sync enable".
		final int bit = subVariables.length-1-i;

		subVariables[i] = new AbstractVariable("Bit " + bit + " - " + subNames[index][bit])
		    {
			public String getValue()
			{
			    // Shifts the register right by the bit number and keeps the low bit, so the value
			    // is always "0" or "1".
			    return Integer.toString((vdp.getReg(index)>>bit) & 1);
			}
		    };
	    }
	}

	else
	{
	    subVariables = NO_VARIABLES;
	}

	return new AbstractVariable(String.format("[$%02X] - %s", index, VDP_REGISTER_NAMES[index]))
	    {
		public String getValue()
		{
		    return String.format("$%02X", vdp.getReg(index));
		}

		public String getDisplayValue()
		{
		    // Registers 2 to 6 also show the table address the system derives; a register holding
		    // $0E with a derived address of $3800 shows "$0E ($3800)".
		    int vdpAddress = MasterSystemVariables.toVDPaddress(sms, index);

		    return vdpAddress >= 0 ? String.format("$%02X ($%04X)", vdp.getReg(index), vdpAddress) : String.format("$%02X", vdp.getReg(index));
		}

		public boolean isEditable()
		{
		    return true;
		}

		public void setValue(String value)
		{
		    try
		    {
			// Non-hex characters are stripped first, so "$1F" and "0x1F" both write 31; text that
			// ends up empty or too large for an int throws, and the catch leaves the register
			// unchanged.
			int val = Integer.parseInt(value.replaceAll("[^0-9A-Fa-f]", ""), 16);

			sms.setVdpReg(index, val);
		    }
		    catch (Exception e)
		    {
			// Do nothing
		    }
		}

		public Variable[] getVariables()
		{
		    return subVariables;
		}
	    };
    }

    /**
     * Returns -1 for registers without a table address, which getDisplayValue takes as the cue to
     * show the plain register value.
     */
    static int toVDPaddress(MasterSystem system, int index)
    {
	switch (index)
	{
	case 2:  return system.getScreenMapBaseAddress();
	case 3:  return system.getColorTableAddress();
	case 4:  return system.getPatternGeneratorTableAddress();
	case 5:  return system.getSpriteAttributeTableAddress();
	case 6:  return system.getSpritePatternAddress();
	default: return -1;
	}
    }

    private static Variable[] createPSGVariables(final MasterSystem sms)
    {
	final SN76489.State psg = sms.getState().getPSGstate();
	// Eight entries: even indexes hold tone registers and odd ones hold volumes, with index / 2
	// naming the channel; index 6 reads the noise register instead of a tone, and index 7 reads
	// volume 3.
	Variable[] variables = new Variable[8];

	for (int i=0; i<variables.length; i++)
	{
	    final int index = i;

	    variables[i] = new AbstractVariable(getPSGRegisterName(index))
		{
		    public String getValue()
		    {
			if (index == 6)
			{
			    return String.format("$%02X", psg.getRegNoise());
			}

			else if ((index & 1) == 0)
			{
			    return String.format("$%04X", psg.getRegTone(index / 2));
			}

			else
			{
			    return String.format("$%02X", psg.getRegVolume(index / 2));
			}
		    }

		    public boolean isEditable()
		    {
			return true;
		    }

		    public void setValue(String value)
		    {
			try
			{
			    int val = Integer.parseInt(value.replaceAll("[^0-9A-Fa-f]", ""), 16);

			    sms.setPsgReg(index, val);
			}
			catch (Exception e)
			{
			    // Do nothing
			}
		    }
		};
	}

	return variables;
    }

    private static String getPSGRegisterName(int reg)
    {
	if (reg >= 6)
	{
	    return (reg & 1) == 0 ? "Noise Channel" : "Noise Channel Volume";
	}

	// For reg 5 this gives "Square Wave Channel 3 Volume"; registers 6 and 7 are named for the
	// noise channel instead.
	return "Square Wave Channel " + (reg/2 + 1) + ((reg & 1) == 0 ? " Frequency" : " Volume");
    }

    private static Variable[] createCartridgeVariables(final MasterSystem sms)
    {
	final SMSCartridge.State state = sms.getState().getCartridgeState();
	// The array size is fixed when the variables are built, so the SRAM entries exist only if
	// hasSRAM was true at that moment.
	Variable[] variables = new Variable[sms.hasSRAM() ? 6 : 4];

	variables[0] = new AbstractVariable("Mapper")
	    {
		public String getValue()
		{
		    return sms.getMapperName();
		}
	    };
	variables[1] = new AbstractVariable("ROM Bank 0")
	    {
		public String getValue()
		{
		    // Masking with 0xFF keeps the lookup index within 0 to 255, and substring(1) drops the
		    // first character of the table string.
		    return HexStrings.PREFIXED_HEX_STRINGS[state.getFrame0ROMPageNumber() & 0xFF].substring(1);
		}
	    };
	variables[2] = new AbstractVariable("ROM Bank 1")
	    {
		public String getValue()
		{
		    return HexStrings.PREFIXED_HEX_STRINGS[state.getFrame1ROMPageNumber() & 0xFF].substring(1);
		}
	    };
	variables[3] = new AbstractVariable("ROM Bank 2")
	    {
		public String getValue()
		{
		    return HexStrings.PREFIXED_HEX_STRINGS[state.getFrame2ROMPageNumber() & 0xFF].substring(1);
		}
	    };

	if (sms.hasSRAM())
	{
	    variables[4] = new AbstractVariable("SRAM")
	    {
		public String getValue()
		{
		    return toEnabledString(sms.isSRAMenabled());
		}
	    };
	    variables[5] = new AbstractVariable("SRAM Bank")
	    {
		public String getValue()
		{
		    return HexStrings.PREFIXED_HEX_STRINGS[state.getRamPageNumber() & 0xFF].substring(1);
		}
	    };
	}

	return variables;
    }

    private static Variable[] createFMVariables(final MasterSystem sms)
    {
	final YM2413.State fm = sms.getState().getFMstate();
	// One entry per register index from 0 to 63; names use decimal indexes such as "[10]", while
	// values and edits are hex.
	Variable[] registers = new Variable[64];

	for (int i=0; i<registers.length; i++)
	{
	    final int index = i;

	    registers[i] = new AbstractVariable("[" + index + "]")
		{
		    public String getValue()
		    {
			return String.format("$%02X", fm.getReg(index));
		    }

		    public boolean isEditable()
		    {
			return true;
		    }

		    public void setValue(String value)
		    {
			try
			{
			    int val = Integer.parseInt(value.replaceAll("[^0-9A-Fa-f]", ""), 16);

			    sms.setFmReg(index, val);
			}
			catch (Exception e)
			{
			    // Do nothing
			}
		    }
		};
	}

	return registers;
    }

    private static Variable createInputVariable(final MasterSystem sms)
    {
	// A Game Gear counts as handheld only outside SMS mode; it then gets a single Start entry on
	// port 2, giving three entries instead of four.
	boolean handheld = sms instanceof GameGear && !((GameGear) sms).isSmsMode();
	Variable[] vars = new Variable[handheld ? 3 : 4];

	vars[0] = createInputPortVariable(sms, 0);
	vars[1] = createInputPortVariable(sms, 1);

	// Port 2 holds the system buttons
	if (handheld)
	{
	    vars[2] = new AbstractVariable("Start", "Boolean")
	    {
		public String getValue()
		{
		    return Boolean.toString(sms.isButtonDown(2, 2));
		}

		public boolean isEditable()
		{
		    return true;
		}

		public void setValue(String value)
		{
		    sms.setButtonDownOverride(2, 2, Boolean.parseBoolean(value));
		}
	    };
	}

	else
	{
	    // Pause is button 0 and Reset is button 1 of port 2, while handheld Start uses button 2.
	    vars[2] = new AbstractVariable("Pause", "Boolean")
	    {
		public String getValue()
		{
		    return Boolean.toString(sms.isButtonDown(2, 0));
		}

		public boolean isEditable()
		{
		    return true;
		}

		public void setValue(String value)
		{
		    sms.setButtonDownOverride(2, 0, Boolean.parseBoolean(value));
		}
	    };
	    vars[3] = new AbstractVariable("Reset", "Boolean")
	    {
		public String getValue()
		{
		    return Boolean.toString(sms.isButtonDown(2, 1));
		}

		public boolean isEditable()
		{
		    return true;
		}

		public void setValue(String value)
		{
		    sms.setButtonDownOverride(2, 1, Boolean.parseBoolean(value));
		}
	    };
	}

	return new AbstractVariable("Input")
	    {
		public String getValue()
		{
		    // This node has no value of its own; its entries are reached through getVariables.
		    return null;
		}

		public Variable[] getVariables()
		{
		    return vars;
		}
	    };
    }

    private static Variable createInputPortVariable(MasterSystem sms, int port)
    {
	// Adds the port number to 'A', so port 0 becomes "Player A" and port 1 becomes "Player B".
	return new InputPortVariable("Player " + (char) ('A' + port), sms, port);
    }

    private static Variable[] createSystemVariables(final MasterSystem sms)
    {
	final MasterSystem.State state = sms.getState();

	return new Variable[]
	{
	    createInputVariable(sms),
	    new AbstractVariable("Enabled Slots")
		{
		    public String getValue()
		    {
			// Each enabled slot appends its name and a space, so with BIOS and Cartridge enabled
			// the text is "BIOS Cartridge ", and with none enabled it is empty.
			String str = "";

			if (state.isBiosEnabled())
			{
			    str += "BIOS ";
			}

			if (state.isCardEnabled())
			{
			    str += "Card ";
			}

			if (state.isCartridgeEnabled())
			{
			    str += "Cartridge ";
			}

			return str;
		    }
		},
	    new AbstractVariable("RAM")
		{
		    public String getValue()
		    {
			return toEnabledString(state.isRamEnabled());
		    }
		},
	    new AbstractVariable("IO")
		{
		    public String getValue()
		    {
			return toEnabledString(state.isIoEnabled());
		    }
		},
	    new AbstractVariable("PSG")
	        {
		    public String getValue()
		    {
			return toEnabledString(state.isPsgEnabled());
		    }
		},
	    new AbstractVariable("FM")
		{
		    public String getValue()
		    {
			return toEnabledString(state.isFmEnabled());
		    }
		}
	};
    }
}

package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.util.Map;

/**
 * Stands for an entry that could not be built. It keeps the strings, flags and, when read from
 * attributes, the raw attributes, so the entry is written back unchanged.
 */
class InvalidBreakpoint extends Breakpoint {
	
	private final Map<String, String> attributes;
	
	private InvalidBreakpoint(String addressString, String endString, boolean enabled, boolean suspend, String condition, String message, Map<String, String> attributes) throws ParseException, UnknownVariableException {
		// Address and end are fixed at 0 and there is no evaluator; the strings are kept as given.
		super(addressString, 0, endString, 0, null, enabled, suspend, condition, message);
		this.attributes = attributes;
	}
	
	/**
	 * Never throws: without an evaluator and with address 0 the base constructor cannot fail.
	 */
	static Breakpoint create(String addressString, String endString, boolean enabled, boolean suspend, String condition, String message, Map<String, String> args, Exception ex) {
		try {
			return new InvalidBreakpoint(addressString, endString, enabled, suspend, condition, message, args);
		} catch (ParseException | UnknownVariableException e) {
			// Per the note above this cannot happen, so it surfaces as an error rather than a
			// checked exception.
			throw new AssertionError(e);
		}
	}
	
	@Override
	public String toString() {
		// Built from strings rather than attributes, so the base class's form is written.
		if (attributes == null) {
			return super.toString();
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			// Written back as key=value pairs separated by spaces, in the map's order, with the
			// values escaped.
			sb.append(sb.length() == 0 ? "" : " ").append(attribute.getKey()).append('=').append(escape(attribute.getValue()));
		}
		return sb.toString();
	}
	
}

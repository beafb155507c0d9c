/*
 * Models a breakpoint over an address range with enabled, suspend, condition and message settings,
 * and converts it to and from a one-line "key=value" text form. Addresses come either from
 * expression strings evaluated by an ExpressionEvaluator or from plain ints, and the constructor
 * validates and normalizes the range. create builds an instruction Breakpoint or a Watchpoint from
 * the map that parseAttributes produces, and falls back to InvalidBreakpoint when construction
 * fails; the newInstance methods do the same while carrying settings over. moveBankToCondition
 * turns a banked address into an in-bank address plus a "&source" bank condition.
 */
package platform.debugger;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.util.HashMap;
import java.util.Map;

class Breakpoint {
	
	interface Action {
		void performAction();
	}
	
	private final int address;
	private final String addressString;
	private final int end;
	private final String endString;
	private final boolean virtualAddress;
	private boolean enabled;
	private boolean suspend;
	private String condition;
	private String message;
	
	/**
	 * With an evaluator, the address and end strings are evaluated and override the int arguments;
	 * without one, the ints are used as given. The stored end is never below the address, so end 0
	 * with address 0x100 gives the single-address range 0x100 to 0x100. The address counts as
	 * virtual only when it was evaluated from a string that contains ':' or has variables known to
	 * the evaluator.
	 */
	protected Breakpoint(String addressString, int address, String endString, int end, ExpressionEvaluator constant, boolean enabled, boolean suspend, String condition, String message) throws ParseException, UnknownVariableException {
		if (constant != null) {
			address = constant.evaluate(addressString);
			end = constant.evaluate(endString);
		}
		if (address < 0) {
			throw new IllegalArgumentException("An address must not be negative.");
		}
		// Both ends must stay below Integer.MAX_VALUE; this is checked before end is raised to the
		// address.
		if (Math.max(address, end) >= Integer.MAX_VALUE) {
			throw new IllegalArgumentException("End address must be less than 7FFFFFFF");
		}
		this.address = address & 0x7FFFFFFF;
		this.addressString = addressString;
		this.virtualAddress = constant != null && addressString != null && (addressString.contains(":") || constant.hasVariables(addressString));
		this.end = Math.max(this.address, end);
		this.endString = endString;
		this.enabled = enabled;
		this.suspend = suspend;
		this.condition = condition;
		this.message = message;
	}
	
	protected Breakpoint(String addressString, String endString, ExpressionEvaluator constant, boolean enabled, boolean suspend, String condition, String message) throws ParseException, UnknownVariableException {
		this(addressString, 0, endString, 0, constant, enabled, suspend, condition, message);
	}

	public Breakpoint(String addressString, String endString, ExpressionEvaluator constant) throws ParseException, UnknownVariableException {
		this(addressString, endString, constant, true, true, null, null);
	}
	
	/**
	 * Keeps this breakpoint's enabled, suspend, condition and message settings and swaps in new
	 * address strings; a failure yields an InvalidBreakpoint instead of an exception.
	 */
	public Breakpoint newInstance(String addressString, String endString, ExpressionEvaluator constant) {
		try {
			return new Breakpoint(addressString, endString, constant, this.isEnabled(), this.isSuspend(), this.getCondition(), this.getMessage());
		} catch (Exception ex) {
			return InvalidBreakpoint.create(addressString, endString, this.isEnabled(), this.isSuspend(), this.getCondition(), this.getMessage(), null, ex);
		}
	}
	
	/**
	 * No evaluator is passed, so the given ints are used directly and the resulting copy is never
	 * virtual.
	 */
	public Breakpoint newInstance(int address, int end) {
		try {
			return new Breakpoint(this.getAddressString(), address, this.getEndString(), end, null, this.isEnabled(), this.isSuspend(), this.getCondition(), this.getMessage());
		} catch (Exception ex) {
			return InvalidBreakpoint.create(addressString, endString, this.isEnabled(), this.isSuspend(), this.getCondition(), this.getMessage(), null, ex);
		}
	}
	
	/**
	 * Splits a virtual address into a bank and an in-bank offset and records the bank in the
	 * condition: with bankSize 0x4000 and address 0x9234, bank is 2, the copy gets address 0x1234
	 * and its end taken modulo 0x4000. An address in bank 0 keeps this same object, whose
	 * condition is then changed in place. A non-virtual address throws IllegalStateException.
	 */
	public Breakpoint moveBankToCondition(int bankSize) {
		if (!isVirtualAddress()) {
			throw new IllegalStateException("Cannot determine bank if address is not virtual");
		}
		int bank = getAddress() / bankSize;
		Breakpoint breakpoint;
		if (getAddress() < bankSize) {
			breakpoint = this;
		} else {
			breakpoint = newInstance(getAddress() % bankSize, getEnd() % bankSize);
		}
		String condition = getCondition();
		int bankVar = condition.indexOf("&source");
		if (bankVar >= 0) {
			// Finds the number after the '=' or '==' following "&source", skipping whitespace, and
			// replaces it only if it differs from the computed bank.
			int sb = condition.indexOf('=', bankVar) + 1;
			// Skips whitespace and further '=' characters, so both "&source = 2" and "&source==2"
			// leave sb at the digit.
			for ( ; sb < condition.length() && (condition.charAt(sb) <= ' ' || condition.charAt(sb) == '='); sb++) { }
			int eb = sb;
			for ( ; eb < condition.length() && Character.isDigit(condition.charAt(eb)); eb++) { }
			try {
				// If no digits follow, the empty substring makes parseInt throw; the trace is
				// printed and the condition stays unchanged.
				int bankCond = Integer.parseInt(condition.substring(sb, eb));
				if (bank != bankCond) {
					breakpoint.setCondition(condition.substring(0, sb) + bank + condition.substring(eb));
				}
				
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		} else {
			// The parentheses keep an existing condition such as "a || b" from binding to the bank
			// test: it becomes "(a || b) && &source = 2", while an empty condition becomes
			// "&source = 2".
			breakpoint.setCondition(condition.isEmpty() ? ("&source = " + bank) : ("(" + condition + ") && &source = " + bank));
		}
		return breakpoint;
	}
	
	public int getAddress() {
		return address;
	}
	
	public String getAddressString() {
		return addressString;
	}
	
	public int getEnd() {
		return end;
	}
	
	public String getEndString() {
		return endString;
	}
	
	public boolean isVirtualAddress() {
		return virtualAddress;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isSuspend() {
		return suspend;
	}
	
	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}
	
	/**
	 * A null condition is reported as the empty string, so moveBankToCondition and toString can
	 * use the result directly.
	 */
	public String getCondition() {
		if (condition == null) {
			return "";
		} else {
			return condition;
		}
	}
	
	public void setCondition(String condition) {
		this.condition = condition;
	}
	
	public String getMessage() {
		if (message == null) {
			return "";
		} else {
			return message;
		}
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public Action getAction() {
		return null;
	}
	
	public Expression getConditionExpression() {
		return null;
	}
	
	public boolean isConditionSigned() {
		return false;
	}
	
	public VariableProvider getVariables() {
		return null;
	}
	
	/**
	 * The "type" attribute picks the class: "instruction" or "watchpoint", with null returned for
	 * anything else or a missing type. Missing boolean attributes parse as false. Any exception
	 * during construction is wrapped in an InvalidBreakpoint that keeps the raw attributes.
	 */
	public static Breakpoint create(Map<String, String> args, ExpressionEvaluator constant) {
		String addressString = args.get("address");
		String endString = args.get("end");
		try {
			if ("instruction".equals(args.get("type"))) {
				return new Breakpoint(addressString, endString, constant, Boolean.parseBoolean(args.get("enabled")), Boolean.parseBoolean(args.get("suspend")), args.get("condition"), args.get("message"));
			} else
			if ("watchpoint".equals(args.get("type"))) {
				return new Watchpoint(addressString, endString, constant, Boolean.parseBoolean(args.get("enabled")), Boolean.parseBoolean(args.get("suspend")), Boolean.parseBoolean(args.get("read")), Boolean.parseBoolean(args.get("write")), args.get("condition"), args.get("message"));
			} else {
				return null;
			}
		} catch (Exception ex) {
			return InvalidBreakpoint.create(addressString, endString, Boolean.parseBoolean(args.get("enabled")), Boolean.parseBoolean(args.get("suspend")), args.get("condition"), args.get("message"), args, ex);
		}
	}
	
	/**
	 * Splits on single spaces, then splits each token on '=' with limit -1 so "end=" still yields
	 * an empty value; tokens with no '=' or with more than one are dropped. Values are unescaped,
	 * so "message=a%20b" gives "a b".
	 */
	public static Map<String, String> parseAttributes(String string) {
 		Map<String, String> result = new HashMap<String, String>();
		for (String v : string.split(" ")) {
			String[] s = v.split("=", -1);
			if (s.length == 2) {
				result.put(s[0], s[1].replace("%20", " ").replace("%3d", "=").replace("%0a", "\n"));
			}
		}
		return result;
	}
	
	/**
	 * Values must not hold raw spaces, '=' or line breaks, or parseAttributes and line-based saving
	 * would split them. A literal "%20", "%3d" or "%0a" in the input is not escaped and will decode
	 * as a space, '=' or line break.
	 */
	protected static String escape(String string) {
		return string.replace(" ", "%20").replace("=", "%3d").replace("\n", "%0a");
	}
	
	/**
	 * Writes the attribute names that parseAttributes and create read, escaping each string so
	 * every value stays a single token.
	 */
	public String toString() {
		return String.format("type=instruction address=%s end=%s enabled=%b suspend=%b condition=%s message=%s", escape(this.getAddressString()), escape(this.getEndString()), this.isEnabled(), this.isSuspend(), escape(this.getCondition()), escape(this.getMessage()));
	}
	
}

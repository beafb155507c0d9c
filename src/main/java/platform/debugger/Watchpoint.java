/*
 * A breakpoint over an address range that also records whether it fires on reads, writes or both;
 * the range strings, enabled and suspend flags, condition and message are held by Breakpoint. Both
 * copy methods rebuild the watchpoint with the same flags, one from new address strings and one
 * from numeric addresses. When construction throws, they return an InvalidBreakpoint carrying the
 * exception instead of passing it on.
 */
package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

/**
 * A breakpoint on data accesses to an address range: it breaks on reads, writes or both.
 */
class Watchpoint extends Breakpoint {
	
	private final boolean read;
	private final boolean write;
	
	/**
	 * Passes 0 for the numeric address and end, so here only the strings and the evaluator
	 * describe the range.
	 */
	Watchpoint(String addressString, String endString, ExpressionEvaluator constant, boolean enabled, boolean suspend, boolean read, boolean write, String condition, String message) throws ParseException, UnknownVariableException {
		this(addressString, 0, endString, 0, constant, enabled, suspend, read, write, condition, message);
	}
	
	private Watchpoint(String addressString, int address, String endString, int end, ExpressionEvaluator constant, boolean enabled, boolean suspend, boolean read, boolean write, String condition, String message) throws ParseException, UnknownVariableException {
		super(addressString, address, endString, end, constant, enabled, suspend, condition, message);
		this.read = read;
		this.write = write;
	}
	
	public boolean isRead() {
		return read;
	}
	
	public boolean isWrite() {
		return write;
	}
	
	@Override
	public Breakpoint newInstance(String addressString, String endString, ExpressionEvaluator constant) {
		try {
			// Any exception, including a ParseException or UnknownVariableException from the
			// expressions, becomes an InvalidBreakpoint, so the caller gets a Breakpoint rather
			// than an exception.
			return new Watchpoint(addressString, endString, constant, this.isEnabled(), this.isSuspend(), read, write, this.getCondition(), this.getMessage());
		} catch (Exception ex) {
			return InvalidBreakpoint.create(addressString, endString, this.isEnabled(), this.isSuspend(), this.getCondition(), this.getMessage(), null, ex);
		}
	}
	
	@Override
	public Breakpoint newInstance(int address, int end) {
		try {
			// Keeps the current address and end strings but passes no evaluator, so the given
			// numbers stand for the range.
			return new Watchpoint(this.getAddressString(), address, this.getEndString(), end, null, this.isEnabled(), this.isSuspend(), read, write, this.getCondition(), this.getMessage());
		} catch (Exception ex) {
			return InvalidBreakpoint.create(this.getAddressString(), this.getEndString(), this.isEnabled(), this.isSuspend(), this.getCondition(), this.getMessage(), null, ex);
		}
	}
	
	@Override
	public String toString() {
		// Writes space-separated key=value pairs; only the free-text fields go through escape, not
		// the booleans.
		return String.format("type=watchpoint address=%s end=%s enabled=%b suspend=%b read=%b write=%b condition=%s message=%s", escape(this.getAddressString()), escape(this.getEndString()), this.isEnabled(), this.isSuspend(), read, write, escape(this.getCondition()), escape(this.getMessage()));
	}
	
}

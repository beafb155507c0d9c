/*
 * Callback through which parsing and evaluation resolve identifiers, read memory locations and
 * answer bank queries.
 */
package expressions;

/**
 * This interface is used to obtain variable values while parsing a 
 * constant expression. It is also used to retrieve variable values while evaluating an abstract syntax tree.
 */
public interface VariableProvider {
	long getValue(String variableIdentifier, boolean isSizeOfOperation) throws UnknownVariableException;
	int readValue(int location, boolean signed, boolean bigEndian);
	int readLocation(String length, int location, boolean bigEndian) throws UnknownVariableException;
	int getBankAt(int location);
	int mapBank(int physicalBank, int bankID);
	boolean isConstant(String variableIdentifier) throws UnknownVariableException;
	boolean isConstantRead(int location);
	
	/**
	 * A provider with no variables: getValue and isConstant throw UnknownVariableException for any
	 * name, readValue, readLocation, getBankAt and mapBank return 0, and isConstantRead returns
	 * false.
	 */
	public final static VariableProvider NO_VARIABLES = new VariableProvider() {
		public long getValue(String variableIdentifier, boolean isSizeOfOperation) throws UnknownVariableException {
			throw new UnknownVariableException(variableIdentifier);
		}

		@Override
		public int readValue(int location, boolean signed, boolean bigEndian) {
			return 0;
		}
		
		public int readLocation(String length, int location, boolean bigEndian) {
			return 0;
		}
		
		public int getBankAt(int location) {
			return 0;
		}
		
		public int mapBank(int physicalBank, int bankID) {
			return 0;
		}
		
		public boolean isConstant(String variableIdentifier) throws UnknownVariableException {
			throw new UnknownVariableException(variableIdentifier);
		}
		
		@Override
		public boolean isConstantRead(int location) {
			return false;
		}
	};
}

/*
 * Holds one unary operation of the syntax tree: an operator and a single operand stored at index 0
 * of the children array.
 */
package expressions;

class UnaryOperatorNode implements ASTNode {
	private final ASTNode[] children;
	private final UnaryOperator operator;

	UnaryOperatorNode(UnaryOperator operation, ASTNode operand) {
		children = new ASTNode[1];
		this.operator = operation;
		children[0] = operand;
	}

	UnaryOperatorNode(String operation, ASTNode operand) {
		// An unknown symbol throws IllegalArgumentException from UnaryOperator.from.
		this(UnaryOperator.from(operation), operand);
	}

	UnaryOperator getOperator() {
		return operator;
	}
	
	@Override
	public ASTNode[] getChildren() {
		return children;
	}

	@Override
	public String toString() {
		// Prefix form without parentheses, e.g. "-" followed by the operand's text.
		return operator.toString() + children[0];
	}

}

/*
 * Holds one binary operation of the syntax tree: an operator plus exactly two operand nodes, the
 * left one at index 0 and the right one at index 1.
 */
package expressions;

class BinaryOperatorNode implements ASTNode {
    private final ASTNode[] children;
	private final BinaryOperator operator;

	BinaryOperatorNode(BinaryOperator operation, ASTNode leftOperand, ASTNode rightOperand) {
		children = new ASTNode[2];
		this.operator = operation;
		children[0] = leftOperand;
		children[1] = rightOperand;
	}

	BinaryOperatorNode(String operator, ASTNode leftOperand, ASTNode rightOperand) {
		// The symbol is resolved by BinaryOperator.from, so an unknown symbol throws
		// IllegalArgumentException before the node exists.
		this(BinaryOperator.from(operator), leftOperand, rightOperand);
	}

	BinaryOperator getOperator() {
		return operator;
	}
	
	@Override
	public ASTNode[] getChildren() {
		return children;
	}

	@Override
	public String toString() {
		// Prints fully parenthesised infix form, e.g. "(a+b)".
		return "("+ children[0] + operator + children[1] +")";
	}

}

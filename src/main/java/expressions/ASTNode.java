/*
 * A node of a parsed expression tree; leaves return no children.
 */
package expressions;

interface ASTNode {
	ASTNode[] getChildren();
}

/*
 * Builds a plain-text help page and shows it in a new dialog on every call, returning the dialog
 * to the caller. Fixed lines cover numbers, variables, conditions and messages. The operator lists
 * are generated from the two operator enums, so they follow whatever constants those enums hold.
 * modal chooses between the default modality and none.
 */
package platform.debugger;

import expressions.BinaryOperator;
import expressions.UnaryOperator;

import java.awt.Font;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Lists the syntax of expressions: numbers, variables and the operators of the expression
 * language.
 */
public class ExpressionsHelpDialog {

	public static JDialog open(Window owner, boolean modal) {
		StringBuilder sb = new StringBuilder();
		sb.append("Numbers: $C000, 0xC000, %1010, 'A', or hexadecimal starting with a digit (0C000)\n");
		sb.append("Variables: the registers (a, f, b, c, d, e, h, l, af, bc, de, hl, sp, pc)\n");
		sb.append("    and source, the address of the access\n");
		sb.append("A condition holds when it is not 0, e.g. @source = $12 && a > 3\n");
		sb.append("A message shows the values of expressions in braces, e.g. wrote {@source}\n\n");
		sb.append("Unary operators:\n");
		for (UnaryOperator operator : UnaryOperator.values()) {
			// Each line pads the operator's toString to four columns, followed by its description.
			sb.append(String.format("  %-4s %s%n", operator, describe(operator)));
		}
		sb.append("\nBinary operators:\n");
		for (BinaryOperator operator : BinaryOperator.values()) {
			sb.append(String.format("  %-4s %s%n", operator, describe(operator)));
		}
		JTextArea text = new JTextArea(sb.toString(), 30, 90);
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		// Putting the caret at 0 keeps the scrolled view at the start of the text.
		text.setCaretPosition(0);
		JDialog dialog = new JDialog(owner, "Expressions", modal ? JDialog.DEFAULT_MODALITY_TYPE : JDialog.ModalityType.MODELESS);
		dialog.add(new JScrollPane(text));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return dialog;
	}

	private static String describe(Enum<?> operator) {
		// For example, a constant named SHIFT_LEFT would be described as "shift left".
		return operator.name().replace('_', ' ').toLowerCase();
	}

}

package assembler;

import java.util.ArrayList;
import java.util.List;

/**
 * A lightweight trie implementation for enums, only good for matching alpha characters,
 * digits and '_' (so matching on operators and preprocessor syntax is purely ad-hoc).  Does not have a big enough
 * character set to effectively handle UTF-8.
 *
 * This structure is *not* thread-safe.
 */
public class EnumTrie {
    private final Node root;

    public EnumTrie(Class<? extends Enum<?>> enumCls) {
        this.root = new Node();
        for (Enum<?> e : enumCls.getEnumConstants()) {
            put(e.toString(), e);
        }
    }

    private Enum<?> put(String key, Enum<?> value) {
        int len = key.length();
        Node n = root;
        for (int i = 0; i < len; ++i) {
            // Keys are narrowed to a byte, so characters above 0x7F collide with lower ones.
            byte b = (byte) key.charAt(i);
            Node nn = n.getNext(b);
            if (nn != null) {
                n = nn;
            } else {
                nn = new Node();
                n.setNext(b, nn);
                n = nn;
            }
        }
        Enum<?> o = n.value;
        n.value = value;
        return o;
    }

    public <T extends Enum<?>> T get(CharSequence key) {
        return get(key, false);
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<?>> T get(CharSequence key, boolean caseSensitive) {
        Node n = root;
        Node prev = null;
        int len = key.length();
        for (int i = 0; i < len; ++i) {
            char c = key.charAt(i);
            // The lookup stops at the first character that is not a digit, letter or '_' below
            // 0x80, so "LD A" is looked up as "LD".
            if (c < '0' || c >= 0x80 || !Character.isJavaIdentifierPart(c)) {
                break;
            }
            // Lowercase letters are folded by clearing bit 0x20; this assumes the enum names are
            // stored in uppercase.
            int b = !caseSensitive && (c >= 'a') ? c & ~0x20 : c;
            Node nn = n.getNext((byte) b);
            if (nn == null) {
                break;
            }
            n = nn;

            // keep track of the last non-null result in case we don't have an exclusive match
            if (n.value != null) {
                prev = n;
            }
        }
        // Returns the longest stored key that is a prefix of the input, e.g. "ADDX" yields ADD
        // when only ADD is stored.
        return (prev != null) ? (T) prev.value : null;
    }

    private List<String> collectEntries(Node n, String rootKey, List<String> arr) {
        if (n == null) {
            return arr;
        }
        if (n.value != null) {
            arr.add(rootKey + " = " + n.value);
        }
        if (n.next == null) {
            return arr;
        }

        for (int i=0; i<n.next.length; ++i) {
            collectEntries(n.next[i], rootKey + (char)(i + '0'), arr);
        }
        return arr;
    }

    @Override
    public String toString() {
        List<String> arr = new ArrayList<>();
        collectEntries(root, "", arr);
        return arr.toString();
    }

    static class Node {
        Enum<?> value;
        Node[] next;

        Node getNext(byte b) {
            if (next == null) {
                return null;
            }
            // Characters are offset from '0', so 0x7F masks indexes into the table of 0x50 slots.
            return next[(b - '0') & 0x7F];
        }

        void setNext(byte b, Node n) {
            if (next == null) {
                // one slot per character from '0' up to 0x7F
                next = new Node[0x80 - '0'];
            }
            next[(b - '0') & 0x7F] = n;
        }
    }
}

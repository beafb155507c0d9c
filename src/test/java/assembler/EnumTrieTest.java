/*
 * Checks that EnumTrie finds the longest enum name that begins a line, ignoring case, and returns
 * null when none does.
 */
package assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnumTrieTest {

    enum Op { LD, LDHL, ADD }

    @Test
    void findsLongestKeywordPrefix() {
        EnumTrie trie = new EnumTrie(Op.class);
        assertEquals(Op.LD, trie.get("ld a,b"));
        assertEquals(Op.LDHL, trie.get("LdHl sp,2"));
        // ldh stops short of LDHL, so the shorter LD is the longest match; addx shows that no word
        // boundary is needed.
        assertEquals(Op.LD, trie.get("ldh [c],a"));
        assertEquals(Op.ADD, trie.get("add"));
        assertEquals(Op.ADD, trie.get("addx"));
        assertNull(trie.get("xor a"));
        assertNull(trie.get("ld", true));
        assertEquals(Op.LD, trie.get("LD", true));
        assertEquals("[ADD = ADD, LD = LD, LDHL = LDHL]", trie.toString());
    }
}

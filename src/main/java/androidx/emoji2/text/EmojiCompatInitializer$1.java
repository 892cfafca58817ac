/*
 * Implements e_2 through its single method a, which receives an r_2 owner.
 */
package androidx.emoji2.text;

import androidx.lifecycle.e_2;
import androidx.lifecycle.r_2;

class EmojiCompatInitializer$1 implements e_2 {
    
    @Override
    public final void a(final r_2 owner) {
        throw null;
    }
}

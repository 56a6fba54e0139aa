package com.zalretix.nativeapp;

import android.graphics.text.LineBreaker;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/** Paragraph layout for dialog body text. */
final class DialogParagraphs {
    private DialogParagraphs() {
    }

    /** Uses simple Android break rules and disables automatic hyphens; Han text is justified between characters. */
    static void format(TextView textView) {
        // Every TextView passed here gets simple breaking and no automatic hyphens, Han or not;
        // only the justification mode depends on the text.
        textView.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
        textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        textView.setJustificationMode(containsHan(textView.getText())
                ? LineBreaker.JUSTIFICATION_MODE_INTER_CHARACTER
                : LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
    }

    /** Walks a view tree and formats longer Han body text.
     *  Short labels, single-line and clickable text, inputs and buttons are skipped. */
    static void formatCustom(View view) {
        if (view instanceof TextView && !(view instanceof EditText) && !(view instanceof Button)
                && !(view instanceof CompoundButton)) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // A max of 1 line marks a single-line view; text under 12 chars counts as a label and
            // keeps its default layout.
            if (!textView.isClickable() && textView.getMaxLines() != 1
                    && text != null && text.length() >= 12 && containsHan(text)) {
                format(textView);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                formatCustom(group.getChildAt(index));
            }
        }
    }

    private static boolean containsHan(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = Character.codePointAt(text, i);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                return true;
            }
            // Step past both chars of a surrogate pair so the next lookup starts on a code point,
            // not inside a pair.
            i += Character.isSupplementaryCodePoint(codePoint) ? 2 : 1;
        }
        return false;
    }
}

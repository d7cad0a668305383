/*
 * Makes a span set one given Typeface object on the paint both when text is drawn and when it is
 * measured, so the measured widths match the drawn glyphs.
 */
package com.tallarel;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws and measures its text in a given Typeface, such as one loaded from
 * assets, instead of a named family.
 */
public class CustomTypeFaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypeFaceSpan(String family, Typeface typeface) {
        // The family name only reaches TypefaceSpan; both overrides below set the paint from the
        // typeface field alone.
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}

package com.amazon.avod.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A utility class the goal of which is to preserve spans within TextViews whose
 *  text is displayed in upper case.
 *
 */
public class SpanAwareCaseWorkaround 
{
	
	public SpanAwareCaseWorkaround()
	{
	
	}
	
	
	/**
	 * Sets the text of the TextView in upper case while keeping its spans.
	 *  
	 * If the passed in text is an instance of {@link Spanned}, the text is upper-cased,
	 *  any Object spans in it are re-attached to the upper-cased text and allCaps is
	 *  turned off. Otherwise the text is set unchanged.
	 *
	 * @param textView text destination
	 * @param textToSet text source
	 */
	public void setSpanAwareUpperCaseText(@Nonnull final TextView textView, @Nullable final CharSequence textToSet) {
		Preconditions.checkNotNull(textView, "view");
		// Text without spans is set as given, not upper-cased, and allCaps is left unchanged.
		if (textToSet == null || !(textToSet instanceof Spanned)) {
			textView.setText(textToSet);
		} else {
			// Re-attach the spans to the upper-cased CharSequence passed to TextView.setText
			final Spanned spanned = (Spanned)textToSet;
			final Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);

			// Span offsets are reused unchanged. This assumes upper-casing keeps the length; in
			// the default locale, "ß" becomes "SS".
			final String text = textToSet.toString().toUpperCase(Locale.getDefault());
			
			final SpannableString spannable = new SpannableString(text);
			
			for (final Object span : spans) {
				// The original span flags are not kept; every span is reattached as
				// SPAN_EXCLUSIVE_EXCLUSIVE.
				spannable.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			textView.setText(spannable);
			// The text is already upper-cased here, so the allCaps transformation is not needed.
			textView.setAllCaps(false);
		}
	}

}

/*
 * A one-line text view whose marquee scrolls without end, because the repeat limit is -1 and the
 * view always reports that it has focus.
 */
package com.example.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line text that scrolls without needing the focus. */
public class CMarqueeText extends TextView {
	public CMarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}

/*
 * Joins text pieces into one spannable string and colours each piece with the matching colour
 * resource.
 */
package com.taltefen.library.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 一段文字中不同部分显示不同颜色
 */
public class SpannableTxtColorUtil {

    /**
     * texts[i] 使用颜色资源 colorResIds[i]，按顺序拼接
     */
    public static SpannableStringBuilder setTextDifferent(Context context, String[] texts, int[] colorResIds) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < texts.length; i++) {
            // start is taken before the append, so each span covers exactly its own piece. Pieces
            // beyond colorResIds keep the default colour: {"A","BC"} with one colour colours only
            // "A".
            int start = builder.length();
            builder.append(texts[i]);
            if (i < colorResIds.length) {
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorResIds[i])),
                        start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}

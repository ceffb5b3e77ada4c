// Stand-in for CustomFloatingActionButton (com.robertlevonyan.views, not served by any registry
// here): a plain clickable button; its layout gives it a word.
package com.robertlevonyan.views.customfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FloatingActionButton extends AppCompatButton {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

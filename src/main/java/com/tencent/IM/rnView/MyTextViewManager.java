/*
 * Exposes an Android TextView to JavaScript as the "MyTextView" component. The props text,
 * textSize, textColor and isAlpha are each applied through their own setter whenever they change.
 */
package com.tencent.IM.rnView;

import android.graphics.Color;
import android.widget.TextView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MyTextViewManager extends SimpleViewManager<TextView> {
    @Override
    protected TextView createViewInstance(ThemedReactContext reactContext) {
        return new TextView(reactContext);
    }

    @ReactProp(name = "text")
    public void setText(TextView tv, String text) {
        tv.setText(text);
    }

    @ReactProp(name = "textSize")
    public void setTextSize(TextView view, float size) {
        // The float is applied in scaled pixels, the TextView default unit.
        view.setTextSize(size);
    }

    /**
     * When the prop is missing or removed, React passes black.
     */
    @ReactProp(name = "textColor", defaultInt = Color.BLACK)
    public void setTextColor(TextView view, int textColor) {
        view.setTextColor(textColor);
    }

    @ReactProp(name = "isAlpha", defaultBoolean = false)
    public void setTextAlpha(TextView view, boolean isAlpha) {
        // Only true changes the alpha. Passing false leaves the current alpha as it is, so a view
        // once set to 0.5 stays at 0.5.
        if (isAlpha) {
            view.setAlpha(0.5f);
        }
    }

    @Override
    public String getName() {
        return "MyTextView";
    }
}

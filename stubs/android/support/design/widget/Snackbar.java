// Stand-in for the design library's android.support.design.widget.Snackbar (an AAR): a bar with a
// message and one action button, added at the bottom of the window content that holds the given view.
package android.support.design.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup mParent;
    private final LinearLayout mBar;

    private Snackbar(View view, CharSequence text) {
        View content = view.getRootView().findViewById(android.R.id.content);
        mParent = content instanceof ViewGroup ? (ViewGroup) content : (ViewGroup) view.getRootView();
        mBar = new LinearLayout(view.getContext());
        TextView message = new TextView(view.getContext());
        message.setText(text);
        mBar.addView(message);
    }

    /**
     * The duration is ignored, so the bar stays until its action is tapped or dismiss is called.
     * The library's Snackbar hides itself after a timeout unless the duration is
     * LENGTH_INDEFINITE.
     */
    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(view, view.getResources().getText(resId));
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Button action = new Button(mBar.getContext());
        action.setText(resId);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        mBar.addView(action);
        return this;
    }

    public void show() {
        mParent.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismiss() {
        mParent.removeView(mBar);
    }
}

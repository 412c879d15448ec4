/*
 * Builds a search box from an inflated layout holding a text field and one left-hand button whose
 * role follows the text. While the field has text and clearing is enabled, the button shows a
 * close icon and clears the field. Otherwise it shows the icon from setLeftIcon and runs the
 * left-icon listener, or is unclickable when none is set. The internal TextWatcher does this
 * switching on every text change, and other methods forward to the field or manage focus and the
 * soft keyboard.
 */
package com.ixtaren.placepicker.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixtaren.placepicker.R;

import java.util.ArrayList;
import java.util.List;

public class SearchView extends RelativeLayout {
    /**
     * Only beforeTextChanged is forwarded to these watchers by the internal watcher.
     */
    private final List<TextWatcher> textWatchers = new ArrayList<>();
    private EditText editText;
    private ImageButton leftButton;
    /**
     * Drawable shown when the button is not in clear mode; 0 until setLeftIcon is called.
     */
    private int leftIconRes;
    /**
     * When false, the button never switches to clear mode and the left-icon listener is set
     * directly.
     */
    private boolean clearEnabled = true;
    private OnClickListener clearClickListener;
    private OnClickListener leftIconClickListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must contain etSearch and ibLeftButton, and both are looked up before
        // setupEditText uses the field.
        inflate(context, R.layout.view_search, this);
        editText = (EditText) findViewById(R.id.etSearch);
        leftButton = (ImageButton) findViewById(R.id.ibLeftButton);

        setupEditText();
    }

    void setupEditText() {
        // Removing first keeps the watcher from being registered twice if setup runs again.
        editText.removeTextChangedListener(textWatcher);
        editText.addTextChangedListener(textWatcher);
        editText.setMaxLines(1);
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setVisibility(View.VISIBLE);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setLeftIcon(@DrawableRes int resId) {
        leftIconRes = resId;
        // The icon shows at once even while text is present; the next text change switches back to
        // the close icon if clear mode applies.
        leftButton.setImageResource(resId);
        leftButton.setVisibility(View.VISIBLE);
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        editText.setEllipsize(ellipsize);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void focusAndShowKeyboard() {
        editText.requestFocus();
        simulateTap(editText);
    }

    /**
     * Takes the focus onto this view itself, away from the box or any other, and hides the
     * keyboard.
     */
    public void releaseFocus() {
        // The layout must be focusable in touch mode, or requestFocus on it fails in touch mode
        // and the field keeps focus.
        setFocusableInTouchMode(true);
        requestFocus();
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token is used to hide the keyboard.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void setLeftIconClickListener(OnClickListener listener) {
        leftIconClickListener = listener;
        // While text is present and clearing is enabled, the clear listener stays until the text
        // is emptied.
        if (TextUtils.isEmpty(editText.getText()) || !clearEnabled) {
            leftButton.setOnClickListener(listener);
        }
    }

    /**
     * Attaches to the field, not the layout, so the listener sees the field's focus changes.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }

    public void setClearClickListener(OnClickListener listener) {
        clearClickListener = listener;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    @SuppressWarnings("deprecation")
    public void setTextColorResource(int resId) {
        editText.setTextColor(getResources().getColor(resId));
        // The hint gets the same colour as the text.
        editText.setHintTextColor(getResources().getColor(resId));
    }

    public void setSelection(int position) {
        editText.setSelection(position);
    }

    // Sends a delayed down/up touch pair to the field, at its bottom-right corner.
    public static void simulateTap(final EditText editText) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; the tap fires 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, editText.getWidth(), editText.getHeight(), 0));
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, editText.getWidth(), editText.getHeight(), 0));
                }
            }
        }, 200);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            for (TextWatcher watcher : textWatchers) {
                watcher.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A disabled field leaves the button as it is.
            if (!editText.isEnabled()) {
                return;
            }

            // Non-empty text with clearing enabled turns the button into a clear button. Otherwise
            // the left icon and its listener are restored, and with no listener the button is made
            // unclickable.
            if (!TextUtils.isEmpty(editText.getText().toString()) && clearEnabled) {
                leftButton.setImageResource(R.drawable.ic_close);
                leftButton.setClickable(true);
                leftButton.setOnClickListener(clearListener);
            } else {
                leftButton.setImageResource(leftIconRes);
                if (leftIconClickListener != null) {
                    leftButton.setClickable(true);
                    leftButton.setOnClickListener(leftIconClickListener);
                } else {
                    leftButton.setClickable(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final OnClickListener clearListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Emptying the field triggers onTextChanged first, which restores the left icon and
            // listener before the clear listener runs.
            editText.setText("");
            if (clearClickListener != null) {
                clearClickListener.onClick(v);
            }
        }
    };
}

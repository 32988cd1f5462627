/*
 * Reports typing to a KeyboardListener through a TextWatcher. The first edit that leaves text
 * calls onTypingStarted, each such edit restarts a two-second timer so onTypingStopped fires after
 * a pause, and emptying the field calls onTextDeleted. The typing flag, shared by the watcher and
 * the timer, makes start fire once per burst, and Enter is offered to the listener before the
 * field handles it.
 */
package com.telrovik.fuga.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The chat's message field. It tells its KeyboardListener when text appears in the empty field,
 * when typing pauses, when the field is emptied and when Enter is pressed.
 */
public class EditMessage extends EditText {

    /**
     * Milliseconds of quiet after the last edit before onTypingStopped fires.
     */
    private static final long TYPING_PAUSE = 2000;

    private KeyboardListener keyboardListener;
    private final Handler handler = new Handler();
    private boolean typing = false;

    /**
     * Runs on the handler's thread after the pause; clearing typing lets the next edit report a
     * fresh start.
     */
    private final Runnable typingStopped = new Runnable() {
        @Override
        public void run() {
            typing = false;
            if (keyboardListener != null) {
                keyboardListener.onTypingStopped();
            }
        }
    };

    public EditMessage(Context context) {
        super(context);
        addTextChangedListener(watcher);
    }

    public EditMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(watcher);
    }

    public EditMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(watcher);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    /**
     * A field initializer, so it is already set when each constructor's body registers it.
     */
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (keyboardListener == null) {
                return;
            }
            // Cancelling the pending stop first keeps only the last edit's timer alive, and an
            // emptied field never reports a stop after its deletion.
            handler.removeCallbacks(typingStopped);
            if (s.length() == 0) {
                typing = false;
                keyboardListener.onTextDeleted();
            } else {
                if (!typing) {
                    typing = true;
                    keyboardListener.onTypingStarted();
                }
                handler.postDelayed(typingStopped, TYPING_PAUSE);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If no listener is set or onEnterPressed returns false, Enter falls through to the
        // EditText's own handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && keyboardListener != null && keyboardListener.onEnterPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface KeyboardListener {
        void onTypingStarted();

        void onTypingStopped();

        void onTextDeleted();

        /**
         * True when the press is handled; false leaves Enter to the field.
         */
        boolean onEnterPressed();
    }
}

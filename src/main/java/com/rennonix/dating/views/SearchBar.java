/*
 * Text field that debounces typing. Each edit tells the listener at once that the query changed,
 * then restarts a 300 ms timer whose expiry calls onSearch on the main thread, so a search fires
 * only after typing pauses. Edits made before setListener schedule nothing.
 */
package com.rennonix.dating.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Timer;
import java.util.TimerTask;

public class SearchBar extends AppCompatEditText {
    private SearchListener listener;
    /**
     * Replaced on every edit: a cancelled Timer cannot schedule again, so each reschedule needs a
     * new instance.
     */
    private Timer searchTimer = new Timer();

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWatchers();
    }

    private void addSearchWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (listener == null) {
                    return;
                }
                listener.onQueryChanged();
                searchTimer.cancel();
                searchTimer = new Timer();
                // Example: edits at 0 ms and 200 ms cancel the first timer, so onSearch runs once,
                // near 500 ms.
                searchTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // A TimerTask runs on the timer's background thread; posting to
                                // the main looper moves the listener call onto the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSearch();
                                    }
                                });
                            }
                        },
                        300
                );
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pending search dies with the view; the next edit starts a new timer.
        searchTimer.cancel();
    }

    private void initWatchers() {
        addSearchWatcher();
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public interface SearchListener {
        void onSearch();

        void onQueryChanged();
    }
}

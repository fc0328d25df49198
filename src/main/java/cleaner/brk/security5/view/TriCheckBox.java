/*
 * Image view with three check states, 1 on, 2 half and 3 off, each shown by a drawable from
 * statusDrawables. Layout attributes can replace the drawables and set the starting state; clicks
 * toggle between on and off and notify the StatusChangeListener, while setCheckStatus changes the
 * state without notifying.
 */
package cleaner.brk.security5.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cleaner.brk.security5.R;

import java.util.HashMap;
import java.util.Map;

public class TriCheckBox extends ImageView {

    public interface StatusChangeListener {
        void onStatusChanged(TriCheckBox cb, int oldStat, int newStat);
    }

    private StatusChangeListener statusListener;

    /**
     * Default drawables per state, replaced in init when layout attributes are given.
     */
    private Map<Integer, Integer> statusDrawables = new HashMap<Integer, Integer>() {
        {
            put(1, R.drawable.ic_checkbox_on);
            put(2, R.drawable.ic_checkbox_half);
            put(3, R.drawable.ic_checkbox_off);
        }
    };

    /**
     * Starts off (3).
     */
    private int checkStatus = 3;

    public TriCheckBox(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TriCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TriCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setListener(StatusChangeListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Only 1, 2 and 3 have drawables; any other value gets null from the map and unboxing it
     * throws a NullPointerException. The listener is not called.
     */
    public void setCheckStatus(int checkStatus) {
        this.checkStatus = checkStatus;
        setImageResource(statusDrawables.get(this.checkStatus));
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // With no attributes no image is set here, so the view shows nothing until setCheckStatus
        // or a click.
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
                    .TriCheckBox, defStyle, 0);
            if (null != a) {
                // triDisabledDrawable is not read.
                int on = a.getInteger(R.styleable.TriCheckBox_triOnDrawable, R.drawable.ic_checkbox_on);
                int half = a.getInteger(R.styleable.TriCheckBox_triHalfDrawable, R.drawable.ic_checkbox_half);
                int off = a.getInteger(R.styleable.TriCheckBox_triOffDrawable, R.drawable.ic_checkbox_off);
                statusDrawables.put(1, on);
                statusDrawables.put(2, half);
                statusDrawables.put(3, off);
                // Starting state, off when unset.
                checkStatus = a.getInteger(R.styleable.TriCheckBox_triStatus, 3);
                setImageResource(statusDrawables.get(checkStatus));
                a.recycle();
            }
        }
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int old = checkStatus;
                // Clicks turn on into off and off or half into on; half (2) clicked becomes on
                // (1), and half is reached only through setCheckStatus or the triStatus attribute.
                if (1 == checkStatus) {
                    checkStatus = 3;
                } else if (3 == checkStatus || 2 == checkStatus) {
                    checkStatus = 1;
                }
                // The listener runs before the image changes and gets the old and new state, such
                // as 1 and 3.
                if (null != statusListener) {
                    statusListener.onStatusChanged(TriCheckBox.this, old, checkStatus);
                }
                setImageResource(statusDrawables.get(checkStatus));
            }
        });
    }
}

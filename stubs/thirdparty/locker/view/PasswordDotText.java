// Stand-in for the app-locker library's PIN display: a TextView that shows the entered digits as dots.
package thirdparty.locker.view;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class PasswordDotText extends TextView {
    public PasswordDotText(Context context) {
        this(context, null);
    }

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}

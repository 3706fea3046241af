// Stand-in for Google Play services' SignInButton (Google sign-in service, not rebuilt here).
// A Button usable in layout XML; the app sets its click listener and starts the sign-in itself.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSize(SIZE_STANDARD);
    }

    public void setSize(int buttonSize) {
        switch (buttonSize) {
            case SIZE_WIDE: setText("Sign in with Google"); break;
            case SIZE_ICON_ONLY: setText("G"); break;
            default: setText("Sign in");
        }
    }

    /** The scopes are asked for by the sign-in options, not by the button. */
    public void setScopes(Scope[] scopes) {
    }
}

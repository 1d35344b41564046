// Stand-in for the loader's result observer: i tells whether it delivered data.
package com.google.android.gms.internal.auth;

import androidx.lifecycle.b0_2;

public class s_2 implements b0_2 {
    public boolean i;
}

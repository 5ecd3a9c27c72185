package com.mivorio.dev665279.app978709;

import unnamed.pw;
import unnamed.qj;
import unnamed.vy;

public class GlideConfiguration implements vy {

    @Override
    public final void a(pw options) {
        // Assigned on every call, replacing any earlier value of this field.
        options.g = qj.PREFER_ARGB_8888;
    }
}

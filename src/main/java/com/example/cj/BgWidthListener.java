package com.example.cj;

import android.view.ViewTreeObserver;

class BgWidthListener implements ViewTreeObserver.OnPreDrawListener {
    final CBootService service;
    BgWidthListener(CBootService cbootservice) {
        service = cbootservice;
    }

    /**
     * Copies progressBgLayout's measured width to progressBgWidth before every draw; returning true
     * lets drawing go on.
     */
    @Override
    public boolean onPreDraw() {
        service.progressBgWidth = service.progressBgLayout.getMeasuredWidth();
        return true;
    }
}

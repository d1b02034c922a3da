package com.example.cj;

import android.view.ViewTreeObserver;

class BgWidthListener implements ViewTreeObserver.OnPreDrawListener {
    final CBootService service;
    BgWidthListener(CBootService cbootservice) {
        service = cbootservice;
    }

    /**
     * Copies newsContainer's measured width to listIndex before every draw; returning true lets
     * drawing go on.
     */
    @Override
    public boolean onPreDraw() {
        service.listIndex = service.newsContainer.getMeasuredWidth();
        return true;
    }
}

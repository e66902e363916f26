package com.symbol.nlt.reader.util;

import android.content.Context;

// PLACEHOLDER: written for real under the remote catalog issue
public class OpdsCatalog {
    public interface CatalogLoadHandler {
        public void onSuccess(PackageManager packageManager);
    }

    public OpdsCatalog(Context context, PackageManager packageManager) {
    }

    public void load(String url) {
    }

    public void load(String url, CatalogLoadHandler handler) {
    }
}

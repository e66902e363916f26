package com.symbol.nlt.reader;

import android.support.v4.app.FragmentActivity;

// PLACEHOLDER: written for real under the remote catalog issue
public class CatalogActivity extends FragmentActivity {
}

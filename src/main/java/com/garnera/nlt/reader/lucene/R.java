package com.garnera.nlt.reader.lucene;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837521;
    }
    
    public static final class style {
    	public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 0x7f060001;
    }
    
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
}

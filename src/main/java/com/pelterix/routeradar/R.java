package com.pelterix.routeradar;

public final class R {
    public static final class drawable {
        public static final int icon_mark_v2 = 2130771971;
        public static final int hero_v2 = 2130771970;
        public static final int header_vip = 2130771968;
        public static final int splash_v2 = 2130771972;
        public static final int hero_identity = 2130771969;
    }
    public static final class style {
        public static final int AppTheme = 2130903040;
        public static final int RoyalDialog = 2130903041;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_round = 2130837505;
    }
}

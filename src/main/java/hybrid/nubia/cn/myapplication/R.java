package hybrid.nubia.cn.myapplication;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int colorAccent = 2130837504;
        public static final int colorPrimary = 2130837505;
        public static final int colorPrimaryDark = 2130837506;
    }

    public static final class string {
        public static final int app_name = 2130903040;
    }
}

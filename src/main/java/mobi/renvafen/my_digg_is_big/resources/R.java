package mobi.renvafen.my_digg_is_big.resources;

public final class R {
    private R() {
    }
    public static final class string {
        public static final int app_id = 2131427367;
        public static final int facebook_app_id = 2131427415;
        public static final int local_channel_id = 2131427423;

        private string() {
        }
    }
}

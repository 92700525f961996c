package org.ixsaro.jandroid;

/**
 * Internal use - resource mapping.
 */
public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static final int review_doYouLike = 0x7f0b0028;
        public static final int review_emailSubject = 0x7f0b0029;
        public static final int review_likeNo = 0x7f0b002a;
        public static final int review_likeYes = 0x7f0b002b;
        public static final int review_no = 0x7f0b002c;
        public static final int review_notNow = 0x7f0b002d;
        public static final int review_pleaseFeedback = 0x7f0b002e;
        public static final int review_pleaseRecommend = 0x7f0b002f;
        public static final int review_yes = 0x7f0b0030;
        public static final int std_share_with_friend = 0x7f0b0037;
        public static final int std_thank_you = 0x7f0b0038;
        public static final int share_this_app_title = 0x7f0b0035;
        public static final int welcome_close = 0x7f0b003d;
        public static final int welcome_title = 0x7f0b003e;
        public static final int whatsnew_title = 0x7f0b003f;

    }

    public static final class layout {
        private layout() { }

        public static final int whatsnew = 0x7f080012;
        public static final int whatsnew_row = 0x7f080013;
    }

    public static final class id {
        private id() { }

        public static final int whatsnew_item_text = 0x7f060034;
    }
}

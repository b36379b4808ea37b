/*
 * Groups push string constants: an ID and key pair for production, another pair for testing, an
 * alias, and a key name for third-party app intents.
 */
package cn.dradaria.hybrid.util;

public class Constant {

    public static class Push {
        public static final String PUSH_APP_ID = "YOUR_PUSH_APP_ID";
        public static final String PUSH_APP_KEY = "YOUR_PUSH_APP_KEY";
    }

    public static class PushTest {
        public static final String PUSH_APP_ID = "YOUR_TEST_PUSH_APP_ID";
        public static final String PUSH_APP_KEY = "YOUR_TEST_PUSH_APP_KEY";
    }

    public static final String PUSH_APP_ALIAS = "nubiaHybrid";

    // Third Party App Intent
    public static final String PUSH_THIRD_APP_URI = "intent_uri";
}

/*
 * Runs three Robolectric tests against the UpdateTestSupport rule, which supplies the application,
 * the auth id and key and a local server that logs request paths. They check the encoded request
 * body and the key check on posted reports, VersionDataParser's reading of JSON replies, and
 * selfReport after seeded version preferences, waiting on the main thread for its stored result.
 */
package cn.dradaria.upgrade;

import static cn.dradaria.hybrid.util.UpdateTestSupport.AUTH_ID;
import static cn.dradaria.hybrid.util.UpdateTestSupport.AUTH_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dradaria.hybrid.util.UpdateTestSupport;
import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.http.HttpUtils;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.parser.VersionDataParser;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.PrefEditor;
import cn.dradaria.upgrade.util.ReportUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The upgrade protocol the jobs rest on: sealed requests and replies against the local server,
 * the version reply branches and the install report after an app update.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeProtocolTest {
    @Rule
    public UpdateTestSupport s = new UpdateTestSupport();

    private static Map<String, Object> report() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("imei", "861234567890123");
        params.put("mobile_type", "NX \"60\" & co=1");
        params.put("upgrade_status", 2);
        return params;
    }

    @Test
    public void requestIsAsciiFormThatHidesValues_andOnlyTheRightKeyIsAnswered() throws Exception {
        String body = CommonUtils.getInstance().encodeParam(report(), AUTH_ID, AUTH_KEY);
        // The body must be either auth_token_id then data, or data then auth_token_id, with data
        // made only of word characters and hyphens, so neither the quotes and ampersand of
        // mobile_type nor the IMEI can appear in clear.
        assertTrue(body, body.matches("(auth_token_id=YOUR_AUTH_ID&data=|data=[\\w-]+&auth_token_id=YOUR_AUTH_ID$)[\\w-]*"));
        assertFalse(body.contains("861234567890123"));

        assertTrue(HttpUtils.postReport(report(), HttpConstants.getReportURL(), AUTH_ID, AUTH_KEY));
        // Changing only the key, or only the id, must make the post fail, so the server checks the
        // pair and not just the id.
        assertFalse(HttpUtils.postReport(report(), HttpConstants.getReportURL(), AUTH_ID, "OTHER_KEY"));
        assertFalse(HttpUtils.postReport(report(), HttpConstants.getReportURL(), "OTHER_ID", AUTH_KEY));
    }

    @Test
    public void versionReplyBranches() {
        VersionData update = VersionDataParser.parse("{\"code\":0,\"data\":{\"update\":true,\"apk_url\":\"u\","
                + "\"version\":\"1.0.2\",\"check_sum_new\":\"abc\",\"check_sum_patch\":\"\",\"is_force\":true,"
                + "\"file_size\":12,\"from_version_code\":\"1\",\"to_version_code\":\"2\"}}");
        assertTrue(update.isUpdate());
        assertTrue(update.isForce());
        assertEquals("abc", update.getCheckSumNew());
        assertEquals(12, update.getFileSize());
        // A code 0 reply with update false and the non-zero code 2004 both give data whose
        // isUpdate is false, while code 0 without data, code 1 with a message and an empty string
        // all give null.
        assertFalse(VersionDataParser.parse("{\"code\":0,\"data\":{\"update\":false}}").isUpdate());
        assertFalse(VersionDataParser.parse("{\"code\":2004}").isUpdate());
        assertNull(VersionDataParser.parse("{\"code\":0}"));
        assertNull(VersionDataParser.parse("{\"code\":1,\"message\":\"no app\"}"));
        assertNull(VersionDataParser.parse(""));
    }

    @Test
    public void afterAnAppUpdate_installIsReportedOnceAndTheVersionStored() {
        // The seeded lower code and older name make the run look like the first after an update;
        // the wait below ends once the stored name has become 1.0.1.0.
        PrefEditor.writePublicInt(s.app, "version_code", 10000000);
        PrefEditor.writePublicString(s.app, "from_version_name", "1.0.0.0");
        ReportUtils.selfReport(s.app, AUTH_ID, AUTH_KEY);
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return "1.0.1.0".equals(PrefEditor.readPublicString(s.app, "from_version_name", ""));
            }
        });
        assertEquals(10000100, PrefEditor.readPublicInt(s.app, "version_code", -1));
        // Exactly one /report path in the server's log means the install was reported once and not
        // repeated.
        assertEquals(1, Collections.frequency(s.server.getRequests(), "/report"));
    }
}

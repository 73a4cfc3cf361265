/*
 * Drives WXEntryActivity under Robolectric with intents shaped like WeChat's callbacks, then
 * checks three outcomes: what reaches the game script (read back from log entries under the
 * JsbBridge tag), which dialog appears, and whether the activity finishes. Successful login and
 * payment send one event and finish without a dialog. Refusals, cancellations and errors show a
 * dialog that closes on OK and send nothing. Later responses go to the same activity through
 * newIntent.
 */
package com.calnovio.appname.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    // The intent that WeChat sends back; the SDK drops one without these extras.
    private static Intent fromWeChat(BaseResp resp, int errCode) {
        // The error code and string must be set before toBundle, since only what is in the bundle
        // reaches the activity. The string "e1" shows up in failure messages.
        resp.errCode = errCode;
        resp.errStr = "e1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(null, 0, "com.tencent.mm"));
    }

    /**
     * A null code stands for a refused login. The state "s1" appears after the bar in the logged
     * result, as in "c1|s1".
     */
    private static SendAuth.Resp login(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "s1";
        return resp;
    }

    private static void assertDialogClosesOnOk(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs tasks queued on the main looper, so the click's dismissal takes effect before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loginAccepted() {
        // setup carries the activity through create, start and resume, so the intent has been
        // handled by the time get returns.
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(login("c1"), 0)).setup().get();
        assertEquals("wx_login_result c1|s1", ShadowLog.getLogsForTag("JsbBridge").get(0).msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginRefusedThenLaterResponses() {
        var controller = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(login(null), BaseResp.ErrCode.ERR_USER_CANCEL)).setup();
        assertDialogClosesOnOk("授权失败", "用户取消授权");
        assertTrue(controller.get().isFinishing());
        controller.newIntent(fromWeChat(login(null), BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertDialogClosesOnOk("授权失败", "用户拒绝授权");
        // Code 0 with no auth code still takes the failure path, and the message shows code 0.
        controller.newIntent(fromWeChat(login(null), 0));
        assertDialogClosesOnOk("授权失败", "授权失败，错误码: 0");
        assertTrue(ShadowLog.getLogsForTag("JsbBridge").isEmpty());
    }

    @Test
    public void paymentDoneThroughWXPayEntryActivity() throws Exception {
        ComponentName name = new ComponentName("com.calnovio.appname", "com.calnovio.appname.wxapi.WXPayEntryActivity");
        // WXPayEntryActivity is read from the manifest. It must be exported, and its
        // targetActivity names the class it resolves to.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0);
        assertTrue(info.exported);
        Activity activity = Robolectric.buildActivity(Class.forName(info.targetActivity).asSubclass(Activity.class),
                fromWeChat(new PayResp(), 0).setComponent(name)).setup().get();
        assertEquals("wx_pay_result success", ShadowLog.getLogsForTag("JsbBridge").get(0).msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentCancelledThenFailed() {
        var controller = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(new PayResp(), BaseResp.ErrCode.ERR_USER_CANCEL)).setup();
        assertDialogClosesOnOk("支付取消", "用户取消了支付");
        assertTrue(controller.get().isFinishing());
        controller.newIntent(fromWeChat(new PayResp(), BaseResp.ErrCode.ERR_COMM));
        // ERR_COMM appears as -1, followed by the errStr set in fromWeChat.
        assertDialogClosesOnOk("支付失败", "支付失败，错误码: -1，错误信息: e1");
        assertTrue(ShadowLog.getLogsForTag("JsbBridge").isEmpty());
    }
}

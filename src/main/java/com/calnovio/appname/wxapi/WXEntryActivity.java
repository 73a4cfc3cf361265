/*
 * Receives WeChat OpenSDK callbacks for login and payment and passes the results to the Cocos
 * script layer. Both onCreate and onNewIntent hand the incoming intent to api.handleIntent, which
 * calls back onResp with this activity as the handler. onResp branches on the response type. A
 * success is posted to the game thread through JsbBridge.sendToScript and the activity finishes at
 * once. A failure shows a dialog, and its button finishes the activity. api is assigned in
 * onCreate, and onNewIntent relies on it already being set.
 */
package com.calnovio.appname.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    /**
     * Failure paths never call finish themselves, so the activity stays open until the user taps
     * this dialog's single confirm button.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // Registration happens before handleIntent, which dispatches the response back into onReq
        // or onResp on this activity.
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest callback
        // instead of the one that launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests coming from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            Log.d("微信登录", "111111111111111111");
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            int errCode = authResp.errCode;
            final String code = authResp.code;  // 应用临时授权码，不是用户OpenID
            final String state = authResp.state;

            // Success needs both ERR_OK and a non-null code. An OK response with a null code falls
            // to the else branch and is reported as "授权失败，错误码: 0".
            if (errCode == BaseResp.ErrCode.ERR_OK && code != null) {
                // ✅ 用户同意授权
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // The payload joins code and state with a pipe, so code "abc" with state
                        // "xyz" becomes "abc|xyz". A null state becomes the text "null" through
                        // string concatenation.
                        JsbBridge.sendToScript("wx_login_result", code + "|" + state);
                    }
                });
                // finish is called right away, without waiting for the posted Runnable to run.
                finish();
            } else {
                // ❌ 用户拒绝授权或取消
                String reason;
                if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    reason = "用户取消授权";
                } else if (errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                    reason = "用户拒绝授权";
                } else {
                    reason = "授权失败，错误码: " + errCode;
                }

                // Denial, cancel and other failures only show the dialog; the script layer
                // receives no wx_login_result message on these paths.
                showDialog("授权失败", reason);
            }

        } else if (resp instanceof PayResp) {
            Log.d("微信支付", "111111111111111111");
            PayResp payResp = (PayResp) resp;

            int errCode = payResp.errCode;       // 0 成功，-2 用户取消，其他为失败
            String errStr = payResp.errStr;      // 错误详细信息（失败时有）

            // 调试打印
            Log.d("微信支付", "PayResp信息：");
            Log.d("微信支付", "errCode: " + payResp.errCode);
            Log.d("微信支付", "errStr: " + payResp.errStr);
            Log.d("微信支付", "returnKey: " + payResp.returnKey);
            Log.d("微信支付", "extData: " + payResp.extData);
            Log.d("微信支付", "transaction: " + payResp.transaction);
            Log.d("微信支付", "openId: " + payResp.openId);
            Log.d("微信支付", "prepayId: " + payResp.prepayId);

            // Only ERR_OK notifies the script. Cancel and all other codes just show a dialog and
            // send nothing.
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                // ✅ 支付成功，回调游戏逻辑
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridge.sendToScript("wx_pay_result", "success");
                    }
                });
                finish();
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // ❌ 用户取消支付
                showDialog("支付取消", "用户取消了支付");
            } else {
                // ❌ 其他失败情况
                String message = "支付失败，错误码: " + errCode + "，错误信息: " + errStr;
                // When errStr is null, the message contains the text "null".
                showDialog("支付失败", message);
            }
        }
    }
}

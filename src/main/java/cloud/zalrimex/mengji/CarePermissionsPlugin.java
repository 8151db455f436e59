/*
 * Gives the web layer the microphone permission state, a way to request it, and a shortcut to
 * system settings. Both microphone methods end in microphoneResult, which resolves the call with
 * the current state. openSettings opens notification settings or the app details page.
 */
package cloud.zalrimex.mengji;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * 小助手：申请麦克风权限并提供系统设置入口。
 */
@CapacitorPlugin(
    name = "CarePermissions",
    permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class CarePermissionsPlugin extends Plugin {

    @PluginMethod
    public void microphoneStatus(PluginCall call) {
        microphoneResult(call);
    }

    @PluginMethod
    public void requestMicrophone(PluginCall call) {
        // An already granted permission resolves at once without showing the system dialog.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            microphoneResult(call);
            return;
        }

        // The last argument must match the callback method's name, because the bridge looks it up
        // by that string after the user answers.
        requestPermissionForAlias("microphone", call, "microphoneResult");
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        JSObject result = new JSObject();
        // The state is read again here, so after a request it reflects the user's choice.
        result.put("state", getPermissionState("microphone").toString());
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent;
            String kind = call.getString("kind");

            // The notification settings screen needs Android 8.0 or later. A missing kind, any
            // other kind, or an older device falls back to the app details page.
            if ("notifications".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            } else {
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
                );
            }

            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("无法打开系统设置，请手动前往设置中的萌记权限页。", error);
        }
    }
}

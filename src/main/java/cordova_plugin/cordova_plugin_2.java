/*
 * Dispatches action names sent from the web layer through Cordova to static methods of
 * Myfare_inventory_webview, passing that class's static activity field to the targets that take
 * one. Only "gotorepair" carries arguments: five strings read from the first nested array. Any
 * exception is printed and swallowed, so every recognised action reaches
 * callbackContext.success(); an unrecognised action returns false without calling the callback.
 */
package cordova_plugin;

import com.wellatec.ihome.mobile.release.Myfare_inventory_webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class cordova_plugin_2 extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        try {
            if (action.equals("ready")) {
                this.ready();
            } else if (action.equals("goback")) {
                this.goback();
            } else if (action.equals("qrCall")) {
                this.qrCall();
            } else if (action.equals("picCall")) {
                this.picCall();
            } else if (action.equals("picImgCall")) {
                this.picImgCall();
            } else if (action.equals("gotorepair")) {
                // args must hold an array at index 0 with at least five entries in the order type,
                // system name, device name, number, spec; a shorter or missing array makes
                // getJSONArray or get throw, which skips gotorepair but still sends success.
                String deviceType = "",systemName = "",deviceName = "",deviceNumber = "",deviceSpec = "";
                deviceType = args.getJSONArray(0).get(0).toString();
                systemName = args.getJSONArray(0).get(1).toString();
                deviceName = args.getJSONArray(0).get(2).toString();
                deviceNumber = args.getJSONArray(0).get(3).toString();
                deviceSpec = args.getJSONArray(0).get(4).toString();
                this.gotorepair(deviceType,systemName,deviceName,deviceNumber,deviceSpec);
            } else if (action.equals("gorepair")) {
                this.gorepair();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a caught exception too, so success does not mean the target method ran.
        callbackContext.success();
        return true;
    }

    public void ready(){
        Myfare_inventory_webview.ready();
    }

    public void goback(){
        Myfare_inventory_webview.goback();
    }

    public void qrCall(){
        // Myfare_inventory_webview.activity is read at call time, so it must already be set when
        // these actions arrive.
        Myfare_inventory_webview.qrCall(Myfare_inventory_webview.activity);
    }

    public void picCall(){
        Myfare_inventory_webview.picCall(Myfare_inventory_webview.activity);
    }

    public void picImgCall(){
        Myfare_inventory_webview.picImgCall(Myfare_inventory_webview.activity);
    }

    public void gotorepair(String deviceType,String systemName,String deviceName,String deviceNumber,String deviceSpec){
        Myfare_inventory_webview.gotorepair(deviceType,systemName,deviceName,deviceNumber,deviceSpec,Myfare_inventory_webview.activity);
    }

    private void gorepair(){
        Myfare_inventory_webview.gorepair();
    }
}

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
                String value1 = "",value2 = "",value3 = "",value4 = "",value5 = "";
                value1 = args.getJSONArray(0).get(0).toString();
                value2 = args.getJSONArray(0).get(1).toString();
                value3 = args.getJSONArray(0).get(2).toString();
                value4 = args.getJSONArray(0).get(3).toString();
                value5 = args.getJSONArray(0).get(4).toString();
                this.gotorepair(value1,value2,value3,value4,value5);
            } else if (action.equals("gorepair")) {
                this.gorepair();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        Myfare_inventory_webview.qrCall(Myfare_inventory_webview.acontent);
    }

    public void picCall(){
        Myfare_inventory_webview.picCall(Myfare_inventory_webview.acontent);
    }

    public void picImgCall(){
        Myfare_inventory_webview.picImgCall(Myfare_inventory_webview.acontent);
    }

    public void gotorepair(String value1,String value2,String value3,String value4,String value5){
        Myfare_inventory_webview.gotorepair(value1,value2,value3,value4,value5,Myfare_inventory_webview.acontent);
    }

    private void gorepair(){
        Myfare_inventory_webview.gorepair();
    }
}

/*
 * Base activity for screens that send JSON requests and show a loading overlay. onCreate inflates
 * the subclass layout, then runs initView and then initData, so views already exist when initData
 * runs. postRequest merges common device fields with the caller's parameters and sends them
 * through FucardManager. It then parses the reply into the handler's declared bean type and routes
 * it by the bean's code. The loading and toast helpers post their UI work to the main thread, so
 * they can be called from any thread.
 */
package com.valrera.android.sdk.fucard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.fucard.bean.BaseRespBean;
import com.valrera.android.sdk.fucard.loading.AVLoadingIndicatorView;
import com.valrera.android.sdk.fucard.utils.SafeToast;
import com.valrera.android.sdk.fucard.utils.Utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Error codes passed to onPostRequestFail: 1 means a network failure, 2 means a reply that
     * could not be parsed or handled.
     */
    public static final int REQUEST_ERROR_NETWORK = 1;
    public static final int REQUEST_ERROR_DATAERROR = 2;

    private View loadingView;
    private AVLoadingIndicatorView iav;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        initView();
        initData();
    }

    /**
     * The layout must contain a view with id back. The loading overlay and indicator are optional
     * here, but showLoading and hideLoading need them. The overlay is made clickable so touches on
     * it do not reach the views underneath.
     */
    protected void initView(){
        loadingView = findViewById(R.id.loading);
        if(loadingView!=null){
            loadingView.setClickable(true);
        }
        iav = findViewById(R.id.avi);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps, as judged by Utils.isFastClick, so a burst of taps
                // closes the screen only once.
                if (Utils.isFastClick()) {
                    return;
                }
                finish();
            }
        });
    }
    protected abstract int getLayoutResId();

    protected abstract void initData();

    /**
     * Any failure while adding a field is swallowed, so the object may hold only the fields added
     * before that failure.
     */
    public JSONObject getRequestBaseData(){
        JSONObject data = new JSONObject();
        try{
            data.put("phoneId",FucardManager.getPhoneID());
            data.put("mobileInfo",FucardManager.GetDeviceInfo());
            data.put("flag",FucardManager.GetRandomId());
            data.put("ab",FucardManager.GetUAParam());
        }catch(Exception e){

        }

        return data;
    }
    /**
     * Caller params are put after the base fields, so a param with the same key replaces the base
     * value; for example, a phoneId entry overrides the device one. If putting a param throws, the
     * remaining params are skipped and an error event is logged, but the request is still sent.
     */
    public <TK extends BaseRespBean>void postRequest(final String action, Map<String,Object> params, final RequestHandler<TK> requestHandler){
        JSONObject data = getRequestBaseData();
        if(params!=null&&!params.isEmpty()){
            try{
                for(Map.Entry<String,Object> entry : params.entrySet()){
                    data.put(entry.getKey(),entry.getValue());
                }
            }catch(Exception e){
                FucardManager.OnEvent("ERROR_POSTREQUEST_PARAMS_"+action);
            }
        }
        FucardManager.postRequest(action, data.toString(), new FucardManager.RequestCallback() {
            @Override
            public void onRequestOk(String data) {
                try{
                    // The bean type comes from the handler's first generic interface. So
                    // requestHandler must be a class that directly implements RequestHandler with
                    // a concrete type, such as an anonymous new RequestHandler<SomeBean>(){}.
                    // Otherwise this line throws and the reply is reported as a data error.
                    Type type = ((ParameterizedType) requestHandler.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
                    TK defaultConfig = JSON.parseObject(data,type );
                    if(defaultConfig!=null){
                        // Code "0" means success. Any other code goes to onPostRequestServerError
                        // with the server's message, and a null parse result counts as a data
                        // error.
                        if("0".equals(defaultConfig.code)){
                            requestHandler.onPostRequestSuccess(action,defaultConfig,data);
                        }else{
                            requestHandler.onPostRequestServerError(action,defaultConfig.code,defaultConfig.msg);
                        }
                    }else{
                        requestHandler.onPostRequestFail(action,REQUEST_ERROR_DATAERROR,"数据处理异常");
                    }
                }catch(Exception e){
                    // Exceptions thrown by the handler's own callbacks also land here, so a
                    // throwing success callback is followed by a data-failure callback.
                    try{
                        requestHandler.onPostRequestFail(action,REQUEST_ERROR_DATAERROR,"数据处理异常");
                        FucardManager.OnEvent("ERROR_POSTREQUEST_DATA_"+action);
                    }catch(Exception exp){
                    }
                }
            }

            @Override
            public void onRequestError() {
                try{
                    requestHandler.onPostRequestFail(action,REQUEST_ERROR_NETWORK,"请检查您的网络链接");
                }catch(Exception e){
                }
            }
        });
    }
    /**
     * The visibility check skips the work when the overlay is already shown; the change itself
     * runs on the UI thread.
     */
    public void showLoading(){
        if(loadingView.getVisibility() == View.GONE){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.VISIBLE);
                    iav.smoothToShow();
                }
            });
        }
    }

    public void hideLoading(){
        if(loadingView.getVisibility() == View.VISIBLE){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iav.smoothToHide();
                    // Waits 100 ms so the indicator's hide animation can play before the overlay
                    // disappears, and skips the hide once the activity is finishing.
                    iav.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            if(!isFinishing()){
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    },100);
                }
            });
        }
    }

    /**
     * Fail covers network and parse problems, server error covers a non-zero code, and success
     * delivers both the parsed bean and the raw JSON.
     */
    public interface RequestHandler<TK>{
        void onPostRequestFail(String action,int error,String message);
        void onPostRequestServerError(String action,String errocode,String message);
        void onPostRequestSuccess(String action,TK defaultConfig,String data);
    }

    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SafeToast.show(getApplicationContext(),msg, Toast.LENGTH_SHORT);
            }
        });
    }
}

/*
 * Base for a cached config service, parameterised by a response bean type. The constructor
 * restores the last saved reply from FucardManager's data center, keyed by the bean type's name.
 * checkConfigUpdate fetches a fresh reply only when isExpired says so; on success it replaces
 * config and saves the raw reply under the same key. Network or parse failures retry through
 * onUpdateConfigFail until the retry budget runs out, while server errors go straight to
 * onUpdateConfigFailOver. Subclasses supply the action and params, and may opt to block callers in
 * waitForUpdate until a successful update notifies them.
 */
package com.valrera.android.sdk.fucard;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.fucard.bean.BaseRespBean;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

public class BaseService<T extends BaseRespBean>{

    /**
     * Null until it is restored from storage or fetched; by default isExpired treats a null config
     * as stale.
     */
    protected T config;

    public static final int REQUEST_ERROR_NETWORK = 1;
    public static final int REQUEST_ERROR_DATAERROR = 2;

    private boolean hasReportError;
    /**
     * Shared by all checkConfigUpdate calls on this instance and never reset. Starting at 3, the
     * first two failures each retry and the third goes to fail-over, giving three attempts in
     * total.
     */
    private int retryCount = 3;
    private final Object lock = new Object();

    private Type serviceGenericType;
    /**
     * getServiceGenericType is overridable and runs here before subclass fields are initialised.
     * Any failure, including a subclass without a concrete type argument or unparseable saved
     * data, is swallowed and leaves config null.
     */
    public BaseService(){
        try{
            serviceGenericType = getServiceGenericType();
            String data = FucardManager.getDataCenterString(serviceGenericType.toString(),null);
            if(!TextUtils.isEmpty(data)){
                config = JSON.parseObject(data,serviceGenericType);
            }
        }catch(Exception e){

        }
    }

    public void checkConfigUpdate(){
        if(!isExpired()){
            return;
        }
        postRequest(getRequestAction(), getRequestParams(), new RequestHandler<T>() {
            @Override
            public void onPostRequestFail(String action, int error, String message) {
                onUpdateConfigFail();
            }

            @Override
            public void onPostRequestServerError(String action, String errorCode, String message) {
                onUpdateConfigFailOver();
            }

            @Override
            public void onPostRequestSuccess(String action, T defaultConfig, String data) {
                // The raw reply is stored rather than a re-serialised bean, under the same type
                // string that the constructor reads.
                BaseService.this.config = defaultConfig;
                FucardManager.saveDataCenterString(BaseService.this.serviceGenericType.toString(),data);
                onUpdateConfigSuccess();
            }


        });
    }

    /**
     * Writes the in-memory config back under the type key, for example after a subclass has
     * changed it; does nothing when config is null.
     */
    protected void restoreConfig(){
        if(config!=null){
            FucardManager.saveDataCenterString(serviceGenericType.toString(), JSON.toJSONString(config));
        }
    }


    /**
     * Wakes one thread waiting in waitForUpdate, and only when the subclass turns blocking on.
     */
    protected void onUpdateConfigSuccess(){
        if(isUpdateBlocked()){
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Blocks the caller with no timeout until onUpdateConfigSuccess notifies; any exception,
     * including an interrupt, is swallowed and simply ends the wait.
     */
    public void waitForUpdate(){
        if(isUpdateBlocked()){
            try{
                synchronized (lock) {
                    lock.wait();
                }
            }catch(Exception e){

            }
        }
    }

    protected boolean isUpdateBlocked(){
        return false;
    }

    /**
     * Network and parse failures rerun the whole check, which tests isExpired again first.
     */
    protected void onUpdateConfigFail(){
        retryCount --;
        if(retryCount > 0){
            checkConfigUpdate();
        }else{
            onUpdateConfigFailOver();
        }
    }

    protected void onUpdateConfigFailOver(){

    }

    /**
     * Subclasses must override this; otherwise checkConfigUpdate throws whenever the config is
     * expired.
     */
    protected String getRequestAction(){
        throw new RuntimeException();
    }

    protected Map<String,Object> getRequestParams(){
        return null;
    }


    protected boolean isExpired() {
        return config == null;
    }

    /**
     * Reads the type argument from the direct superclass, so only a subclass declared as extends
     * BaseService<SomeBean> resolves. The result is cached after the first call.
     */
    protected Type getServiceGenericType() {
        if(serviceGenericType == null){
            serviceGenericType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
        return serviceGenericType;
    }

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
     * Same flow as the activity's request method, except that a failure while adding params is
     * silently ignored and a handler typed with a type variable named T is parsed with this
     * service's own bean type.
     */
    public <TK extends BaseRespBean>void postRequest(final String action, Map<String,Object> params, final RequestHandler<TK> requestHandler){
        JSONObject data = getRequestBaseData();
        if(params!=null&&!params.isEmpty()){
            try{
                for(Map.Entry<String,Object> entry : params.entrySet()){
                    data.put(entry.getKey(),entry.getValue());
                }
            }catch(Exception e){
            }
        }
        FucardManager.postRequest(action, data.toString(), new FucardManager.RequestCallback() {
            @Override
            public void onRequestOk(String data) {
                try{
                    // Inside checkConfigUpdate the handler is declared with the type variable T,
                    // which cannot be parsed into, so its name "T" is matched and
                    // serviceGenericType is used instead.
                    Type type = ((ParameterizedType) requestHandler.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
                    //回调泛型为 T 时改用服务自身的泛型类型解析
                    TK defaultConfig = JSON.parseObject(data,"T".equals(type.toString())?BaseService.this.serviceGenericType:type );
                    if(defaultConfig!=null){
                        if("0".equals(defaultConfig.code)){
                            requestHandler.onPostRequestSuccess(action,defaultConfig,data);
                        }else{
                            requestHandler.onPostRequestServerError(action,defaultConfig.code,defaultConfig.msg);
                        }
                    }else{
                        requestHandler.onPostRequestFail(action,REQUEST_ERROR_DATAERROR,"数据处理异常");
                    }
                }catch(Exception e){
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

    interface RequestHandler<TK>{
        void onPostRequestFail(String action,int error,String message);
        void onPostRequestServerError(String action,String errocode,String message);
        void onPostRequestSuccess(String action,TK defaultConfig,String data);
    }
}

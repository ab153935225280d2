package com.evdelio.android.service;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.XmlResponse;
import com.evdelio.android.core.events.InvalidSessionEvent;
import com.evdelio.android.core.events.RequestFailedEvent;
import com.evdelio.android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.StringReader;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * OkHttp callback for one request. The captured values let a retry re-send an identical request.
 */
class ApiClient$3 implements Callback {
    final ApiClient this$0;
    final String val$actionName;
    final boolean val$isAuthenticationRequired;
    final ApiClient.ResponseListener val$listener;
    final TreeMap val$params;
    final Class val$returnType;

    ApiClient$3(ApiClient this$0, String actionName, ApiClient.ResponseListener listener, Class returnType, TreeMap params, boolean isAuthenticationRequired) {
        this.this$0 = this$0;
        this.val$actionName = actionName;
        this.val$listener = listener;
        this.val$returnType = returnType;
        this.val$params = params;
        this.val$isAuthenticationRequired = isAuthenticationRequired;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (e != null) {
            Log.info("Response error", e);
        }
        // This branch reports code 0 without posting a RequestFailedEvent, so no retry prompt is
        // shown.
        if (call.o()) {
            Log.debug("Request canceled '" + this.val$actionName + "'");
            ApiClient.deliverFailure(this.this$0, this.val$listener, 0);
            return;
        }
        // Airplane mode gets its own message. Code 0 is used because no HTTP status exists.
        String errorMessage = ApiClient.getApp(this.this$0).getString(this.this$0.isAirplaneModeOn() ? R.string.error_no_connectivity_airplane : R.string.error_no_connectivity);
        EventBus.getDefault().m(new RequestFailedEvent(this.val$actionName, errorMessage, 0, new ApiClient$3$1(this, errorMessage)));
        ApiClient.deliverFailure(this.this$0, this.val$listener, 0);
    }

    @Override
    public void onResponse(Call call, Response response) {
        XmlResponse xmlResponse = null;
        boolean isSuccessful;
        // 500 remains the code if reading the response throws before code() returns.
        int statusCode = 500;
        String body;
        try {
            isSuccessful = response.x0();
            statusCode = response.code();
            body = response.body().string();
        } catch (Exception e) {
            Log.error("Error getting response string", e);
            isSuccessful = false;
            body = null;
        } finally {
            // Runs on every path, including a failed read. Later steps use only the body string,
            // never the response body.
            response.body().close();
        }

        if (!isSuccessful) {
            Log.debug("Request failed: statusCode=" + statusCode);
            Log.debug("Send RequestFailedEvent (" + this.val$actionName + ")");
            // JangoInterceptor returns a synthetic 410 when a retry wait is canceled. It goes to
            // the listener without a retry prompt.
            if (statusCode == 410) {
                ApiClient.deliverFailure(this.this$0, this.val$listener, statusCode);
                return;
            }
            // Checked before the generic 401 branch, so a failed Facebook login never triggers
            // logout.
            if (statusCode == 401 && this.val$actionName.equals("facebook_login")) {
                ApiClient.setFacebookLoginError(this.this$0, response.h("X-Jango-Error"));
                if (this.val$listener != null) {
                    ApiClient.getDeliveryExecutor(this.this$0).execute(this.this$0.new ResponseDeliveryRunnable(this.val$listener, ApiClient.getErrorMessage(this.this$0, body, statusCode), statusCode));
                }
                return;
            }
            // Also placed before the generic 401 branch, so these replies never log the user out.
            if ((statusCode == 401 || statusCode == 404) && this.val$actionName.equals("share_email")) {
                if (this.val$listener != null) {
                    ApiClient.getDeliveryExecutor(this.this$0).execute(this.this$0.new ResponseDeliveryRunnable(this.val$listener, ApiClient.getErrorMessage(this.this$0, body, statusCode), statusCode));
                }
                return;
            }
            // A 401 while a user is set ends the session. Logout errors are swallowed so the event
            // and the failure still go out.
            if (statusCode == 401 && ApiClient.getApp(this.this$0).session.user != null) {
                Log.debug("Invalid session. Open Welcome screen");
                try {
                    ApiClient.getApp(this.this$0).logout();
                } catch (Exception e) {
                    Log.error("Error logging out", e);
                }
                EventBus.getDefault().j(new InvalidSessionEvent());
                ApiClient.deliverFailure(this.this$0, this.val$listener, statusCode);
                return;
            }
            String errorMessage = ApiClient.getErrorMessage(this.this$0, body, statusCode);
            // The listener is told of the failure at once. A retry from the prompt then delivers a
            // second callback to the same listener.
            EventBus.getDefault().m(new RequestFailedEvent(this.val$actionName, errorMessage, statusCode, new ApiClient$3$2(this, errorMessage, response)));
            ApiClient.deliverFailure(this.this$0, this.val$listener, statusCode);
            return;
        }

        Log.debug("Response.isSuccessful");
        // Runs for every successful response, including those delivered raw.
        ApiClient.processResponse(this.this$0, body);
        try {
            try {
                if (this.val$returnType != null) {
                    Log.debug("returnType: " + this.val$returnType);
                    // returnType needs a public no-arg constructor and must be an XmlResponse. On
                    // any failure xmlResponse stays null and the body is delivered raw.
                    xmlResponse = (XmlResponse) this.val$returnType.newInstance();
                }
            } catch (Exception e) {
                Log.error("actionName=[" + this.val$actionName + "] - Error creating xmlResponse instance", e);
            }

            // RawXmlResponse and a null returnType both skip parsing and take the raw path below.
            if (xmlResponse != null && this.val$returnType != RawXmlResponse.class) {
                long currentTimeMillis = System.currentTimeMillis();
                XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
                // Do not resolve external entities
                try {
                    // A parser lacking these features throws SAXException. It is ignored and
                    // parsing continues.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                }
                xmlReader.setContentHandler(xmlResponse);
                xmlReader.parse(new InputSource(new StringReader(body)));
                Log.debug("actionName=[" + this.val$actionName + "] - XML parsing time: " + ApiClient.formatElapsedTime(this.this$0, System.currentTimeMillis() - currentTimeMillis));
                if (this.val$listener != null) {
                    ApiClient.getDeliveryExecutor(this.this$0).execute(this.this$0.new ResponseDeliveryRunnable(this.val$listener, xmlResponse));
                }
                return;
            }
            if (this.val$listener != null) {
                RawXmlResponse rawXmlResponse = new RawXmlResponse(body);
                ApiClient.getDeliveryExecutor(this.this$0).execute(this.this$0.new ResponseDeliveryRunnable(this.val$listener, rawXmlResponse));
            }
            return;
        } catch (Exception e) {
            // Parser or reader errors end here. The listener gets the malformed-response message
            // with code 200, since the HTTP exchange itself succeeded.
            Log.error("actionName=[" + this.val$actionName + "] - Error reading XML", e);
            if (this.val$listener != null) {
                ApiClient.getDeliveryExecutor(this.this$0).execute(this.this$0.new ResponseDeliveryRunnable(this.val$listener, ApiClient.getApp(this.this$0).getString(R.string.error_malformed_response_with_id), 200));
            }
        }
    }
}

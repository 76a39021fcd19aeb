/*
 * Calls one SOAP 1.1 method at the API URL with a single string parameter and returns the response
 * text. On failure it instead returns a JSON ErrorStructure built with Gson, carrying a localized
 * message chosen by the kind of failure. Callers receive a String in both cases and must tell
 * success from error by its content.
 */
package com.t2.mobile.usage.Operations;

import android.content.Context;

import com.google.gson.Gson;
import com.t2.mobile.usage.DataStructure.ErrorStructure;
import com.t2.mobile.usage.R;
import com.t2.mobile.usage.Utils.Utils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAPWebService {
    /**
     * Also forms the SOAP action, which is this namespace, then "#", then the method name.
     */
    private static final String NAMESPACE = "urn:callListwsdl";
    private final String url;
    private final Context context;

    public SOAPWebService(Context mContext) {
        context = mContext;
        url = Utils.getApiURL(mContext);
    }

    public String getSoapResponse(String methodName, String loginDefintion) throws Exception {
        try {
            SoapObject request = new SoapObject(NAMESPACE, methodName);

            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("login_defintion");
            propertyInfo.setValue(loginDefintion);
            propertyInfo.setType(String.class);
            request.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // The timeout is 60000 ms; going past it ends in a SocketTimeoutException, which is
            // mapped to the timeout message below.
            HttpTransportSE httpTransport = new HttpTransportSE(url, 60000);
            httpTransport.debug = true;

            httpTransport.call(NAMESPACE + "#" + methodName, envelope);

            String response = envelope.getResponse().toString();

            // An empty reply is thrown on purpose so it takes the same catch path and comes back
            // as the unknown-error JSON.
            if (response.isEmpty()) {
                throw new Exception();
            } else {
                return response;
            }
        } catch (Exception e) {
            Gson gson = new Gson();
            ErrorStructure errorStructure = new ErrorStructure();

            // An unknown host maps to the no-connection text, a socket timeout to the timeout
            // text, and anything else to the unknown-error text.
            if (e instanceof UnknownHostException) {
                errorStructure.setError_string(context.getString(R.string.no_connection_error));
            } else if (e instanceof SocketTimeoutException) {
                errorStructure.setError_string(context.getString(R.string.timeout_error));
            } else {
                errorStructure.setError_string(context.getString(R.string.unknown_error));
            }

            return gson.toJson(errorStructure);
        }
    }
}

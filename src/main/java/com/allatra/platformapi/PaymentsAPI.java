/*
 * Parses a JSON string from the caller, picks a payment plugin by vendor id and hands the call to
 * it. Both public methods build a JSONObject and read an integer `venderId`. They pass it to
 * getPaymentPlugin, which builds an IPayment with the stored context and handler plus the whole
 * parsed object, then call one method on that plugin. Malformed JSON or a missing key is printed
 * and swallowed, so no plugin is created and the caller is told nothing. These methods return
 * nothing, and each plugin is given the handler.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;

import com.allatra.payments.AliPayPayment;
import com.allatra.payments.BasePayment;
import com.allatra.payments.ChinaMobilePayment;
import com.allatra.payments.FakeAlwaysFailPayment;
import com.allatra.payments.FakeAlwaysSuccessPayment;
import com.allatra.payments.GooglePlayPayment;
import com.allatra.payments.IPayment;
import com.allatra.payments.LINEPayPayment;
import com.allatra.payments.PaypalPayment;
import com.allatra.payments.SamsungPlasma2Payment;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsAPI {
    // Set developer mode flag
    public static final boolean DEF_DEVELOPER_MODE   = false;
	
    // AliPay
    public static final String NOTIFY_URL = "http://www.payments.example/alipay/notify_url.jsp";

    /**
     * Vendor ids matched in getPaymentPlugin; the values arrive in the caller's JSON, so they must
     * match whatever the calling side sends.
     */
    private static final int    PAYMENT_TYPE_ALIPAY = 2;
    private static final int    PAYMENT_TYPE_SAMSUNG_PLASMA = 7; // 三星支付
    private static final int 	PAYMENT_TYPE_GOOGLE_PLAY 	= 10;
    private static final  int 	PAYMENT_TYPE_PAYPAL_NATIVE	= 11; 
    private static final  int 	PAYMENT_TYPE_CHINA_MOBILE	= 13; 
    private static final  int 	PAYMENT_TYPE_LINE_PAY		= 14;
	private static final int	PAYMENT_TYPE_ALWAYS_FAIL	= 103;
	private static final int	PAYMENT_TYPE_ALWAYS_SUCCESS	= 104;
    private Handler             mHandler;
    private Context             mContext;

    public PaymentsAPI(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
    }
    
    /**
     * Builds a new plugin on every call, nothing is cached. An id with no case, for example 5,
     * still yields a BasePayment rather than an error. For example, 10 gives a GooglePlayPayment
     * and 104 gives a FakeAlwaysSuccessPayment.
     */
    private IPayment getPaymentPlugin(int venderId, JSONObject jsonData){
    	IPayment ret;
    	switch(venderId){
    		case PAYMENT_TYPE_ALIPAY:
    			ret = new AliPayPayment(mContext, mHandler, jsonData);
    			break;
    		case PAYMENT_TYPE_SAMSUNG_PLASMA:
    			ret = new SamsungPlasma2Payment(mContext, mHandler, jsonData);
    			break;
    		case PAYMENT_TYPE_GOOGLE_PLAY:
    			ret = new GooglePlayPayment(mContext, mHandler, jsonData);
    			break;
    		case PAYMENT_TYPE_PAYPAL_NATIVE:
    			ret = new PaypalPayment(mContext, mHandler, jsonData);
    			break;
    		case PAYMENT_TYPE_CHINA_MOBILE:
    			ret = new ChinaMobilePayment(mContext, mHandler, jsonData);
    			break;
    		case PAYMENT_TYPE_LINE_PAY:
    			ret = new LINEPayPayment(mContext, mHandler, jsonData);
    			break;
			case PAYMENT_TYPE_ALWAYS_FAIL:
				ret = new FakeAlwaysFailPayment(mContext, mHandler, jsonData);
				break;
			case PAYMENT_TYPE_ALWAYS_SUCCESS:
				ret = new FakeAlwaysSuccessPayment(mContext, mHandler, jsonData);
				break;
    		default:
    			ret = new BasePayment(mContext, mHandler, jsonData);
    			break;
    	}
		return ret;
    }
    
    public void getProductInfo(String json) {
    	try {
			JSONObject jsonObject = new JSONObject(json);
			
            int venderId = jsonObject.getInt("venderId");
            // The whole object is passed, not just the id, so the plugin can read any other field
            // it needs from the same request.
            IPayment plugin = getPaymentPlugin(venderId, jsonObject);
            plugin.getProductInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    public void purchase(String jsonData) {
        try {
            JSONObject JSONData = new JSONObject(jsonData);

            // The vendor id sits three levels deep here, unlike getProductInfo, e.g.
            // {"PaymentType":{"ValidityPeriod":{"Vendor":{"venderId":2}}}} selects AliPayPayment;
            // if any level is missing, getJSONObject throws and no payment starts.
            JSONObject PaymentTypeClass = JSONData.getJSONObject("PaymentType");
            JSONObject ValidityPeriodClass = PaymentTypeClass.getJSONObject("ValidityPeriod");
            JSONObject VendorClass = ValidityPeriodClass.getJSONObject("Vendor");
            int venderId = VendorClass.getInt("venderId");
            
            // The root object is passed, not VendorClass, so the plugin sees the full request.
            IPayment plugin = getPaymentPlugin(venderId, JSONData);
            plugin.doPayment();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

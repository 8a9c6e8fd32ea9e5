/*
 * Pays with account points through the app's own form: showUI inflates username and password
 * fields and a submit button, and each submit sends one payment request. sendPaymentRequest builds
 * a form-encoded body that carries an AES-encrypted key from getEncKey. It posts the body on an
 * SPNetworkTask and parses the XML reply. A responseCode child equal to "00" means success. mUser
 * and mPassword are captured on click and read by initPayment, and every outcome goes to the
 * IPaymentResult passed to showUI.
 */
package com.allatra.payments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.allatra.R;
import com.allatra.helper.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SamsungPointPayment extends BasePayment
{
	/**
	 * Inner (non-static) AsyncTask. doInBackground always sends mPostData by POST through
	 * postDataToURL, whichever constructor was used; sendPaymentRequest uses the nine-argument
	 * one.
	 */
	public class SPNetworkTask extends AsyncTask<Void, Void, String>
	{
		private String mUrl;
		private int mFlags;
		private Context mContext;
		private boolean mDisplayProgress;
		private String mProgressTitle;
		private String mProgressText;
		private Utils.NetworkResultListener mResultListener;
		private ProgressDialog mProgressDlg;
		private boolean mGetCachedFile;
		private boolean mIsPost = false;
		private String mPostData;
		
		public SPNetworkTask(Context context, String url, boolean displayProgress, String progressTitle, String progressText, Utils.NetworkResultListener listener, boolean getCachedFile)
		{
			mUrl = url;
			mContext = context;
			mDisplayProgress = displayProgress;
			mProgressTitle = progressTitle;
			mProgressText = progressText;
			mResultListener = listener;
			mGetCachedFile = getCachedFile;
			mFlags = 0;
		}
		
		public SPNetworkTask(Context context, String url, boolean displayProgress, String progressTitle, String progressText, Utils.NetworkResultListener listener, boolean getCachedFile, boolean isPost, String postData)
		{
			mUrl = url;
			mContext = context;
			mDisplayProgress = displayProgress;
			mProgressTitle = progressTitle;
			mProgressText = progressText;
			mResultListener = listener;   
			mGetCachedFile = getCachedFile;
			mFlags = 0;
			mIsPost = isPost;
			mPostData = postData;
		}
		
		/**
		 * Runs on the UI thread before doInBackground, so the dialog is visible for the whole
		 * request.
		 */
		protected void onPreExecute()
		{
			if (mDisplayProgress)
				showProgressDialog();
		}

		protected String doInBackground(Void... param)
		{
			String result = postDataToURL(mContext, mUrl, mPostData);
			return result;
		}

		/**
		 * postDataToURL never returns null, because it starts from "". Network failures therefore
		 * arrive at onDataLoaded as an empty string instead of at onError.
		 */
		protected void onPostExecute(String result)
		{
			if (mDisplayProgress)
				dismissProgressDialog();
			
			if (mResultListener != null)
			{
				if (result != null)
				{
					mResultListener.onDataLoaded(mContext, result);
				}
				else
				{
					mResultListener.onError(1, 0);
				}
			}
		}

		/**
		 * Display progress indicator.
		 */
		private void showProgressDialog() {
			if (mProgressDlg != null) {
				mProgressDlg.show();
			} else {
				mProgressDlg = ProgressDialog.show(mContext, mProgressTitle, mProgressText, true, true);
			}

		}

		/**
		 * Dismiss progress indicator.
		 */
		private void dismissProgressDialog() {
			// Requires that showProgressDialog ran first; onPostExecute keeps this by checking the
			// same mDisplayProgress flag.
			mProgressDlg.cancel();
		}	
		
	    public String postDataToURL(Context context, String location, String postData)
	    {
	    	Log.v("Allatra", "Data URL: " + location);
	    		    	
	    	String result = "";
	    	try
	    	{
	    		URL url;
	    		url = new URL(location);
	    		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    		// The body is written through getOutputStream, which opens the connection, so the
	    		// later connect() has no further effect.
	    		connection.setDoOutput(true);
	    		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    		connection.setRequestMethod("POST");    		
	    		
	    		OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
	    		request.write(postData);
	    		request.flush();
	    		request.close();

	    		connection.connect();

	    		ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream is = connection.getInputStream();
				byte[] buffer = new byte[1024];
				
				// Reads in 1024-byte chunks until read reports end of stream (-1). The bytes are
				// decoded with the platform default charset.
				while (true)
				{	    
					int bufferLength = is.read(buffer);
					if (bufferLength <= 0)
					{
						break;
					}
					out.write(buffer, 0, bufferLength);
				}

				// result is set only after a full read, so any exception leaves it as "".
				result = new String(out.toByteArray());
				out.close();
	    	} 
	        catch (MalformedURLException e) 
	        {
				e.printStackTrace();
			}
	        catch (IOException e) 
	        {
	        	Log.e("Allatra", e.toString());
				e.printStackTrace();
			}

	        Log.v("Allatra", "Response: " + result);	        
	        return result;
	    }	    
	}
	
	/**
	 * Parameter names for the form body built in initPayment.
	 */
	private static final String BASKET = "BASKET";
	private static final String PARTNERID = "PARTNERID";
	private static final String STOREID = "STOREID";
	private static final String INVOICENO = "INVOICENO";
	private static final String AMOUNT = "AMOUNT";
	private static final String TIMESTAMP = "TIMESTAMP";
	private static final String USERNAME = "USERNAME";
	private static final String ENCKEY = "ENCKEY";
	private static final String VALIDID = "VALIDID";
	private static final String SUBMIT = "submit";
	
	/**
	 * PARTNER_ID is sent in the form and also becomes part of the encrypted plaintext; SHARED_KEY
	 * is the prefix of the AES key.
	 */
	private static final String PARTNER_ID = "YOUR_PARTNER_ID";
	private static final String STORE_ID = "YOUR_STORE_ID";
	private static final String RESPONSE_CODE = "responseCode";
	private static final String SHARED_KEY = "YOUR_SHARED_KEY";
	
	/**
	 * Endpoint that every payment request is posted to.
	 */
	private static final String url = "http://203.0.113.17/SamsungAPI/AuthPayment";

	private EditText mEditUserName;
	private EditText mEditPassword;
	
	/**
	 * Filled on each submit click and used only when that request is built.
	 */
	private String mUser;
	private String mPassword;
	
	public SamsungPointPayment(Context context, Handler handler, JSONObject jsonObject)
	{
		super(context, handler, jsonObject);
		
		TAG = "Samsung Point Payment";
	}

	@Override
	public boolean hasUI()
	{
		return true;
	}

	@Override
	public void showUI(ViewGroup layoutPlacement, final IPaymentResult callback)
	{
		// Inflated with no parent and then attached to layoutPlacement; mContext must be an
		// Activity.
		ViewGroup layout = (ViewGroup) ((Activity)mContext).getLayoutInflater().inflate(R.layout.samsung_points_payment, null);
		
		mEditUserName = (EditText) layout.findViewById(R.id.editTextUserName);
		mEditPassword = (EditText) layout.findViewById(R.id.editTextPassword);
		
		Button buttonSubmit = (Button) layout.findViewById(R.id.buttonSubmit);
		
		layoutPlacement.addView(layout);
		
		buttonSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reading the fields at click time means each submit uses the current text, and
				// each click starts a separate request.
				mUser = mEditUserName.getText().toString();
				mPassword = mEditPassword.getText().toString();
				
				sendPaymentRequest(callback);
			}
		});		
	}
	
	private void sendPaymentRequest(final IPaymentResult callback)
	{
		Log.i(TAG, "doPayment");
		
		// Item name and price come from mParams, which the base class fills.
		String request = initPayment(mParams.mItemName, mParams.mPrice, mUser, mPassword);
				
		Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener()
		{
			
			@Override
			public void onProgressChanged(int progress)
			{
			}
			
			@Override
			public void onError(int errorCode, long bytesRead)
			{
				callback.onPaymentError("SamsungPoint network error");
			}
			
			// Only direct children of the root are scanned, and the first one named responseCode
			// (any case) wins. For example, <r><responseCode>00</responseCode></r> gives "00" and
			// success. Parse errors or a missing element leave result as "", which is reported as
			// "SamsungPoint err=".
			@Override
			public void onDataLoaded(Context context, String data)
			{

				String result = "";
				DocumentBuilderFactory factory  =  DocumentBuilderFactory.newInstance();
				// External entities are not expanded, and DOCTYPE declarations are rejected where
				// the parser supports that feature.
				factory.setExpandEntityReferences(false);
		   		try 
		   		{
		   			try
		   			{
		   				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		   			}
		   			catch (ParserConfigurationException e)
		   			{
		   				// the parser does not support this feature; entity expansion is already off
		   			}
		   			DocumentBuilder builder = factory.newDocumentBuilder();
		   			InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));
		   			Document dom = builder.parse(is);
		   			
		   			Element root = dom.getDocumentElement();
		   			NodeList nodes = root.getChildNodes();
		   			for (int i = 0; i < nodes.getLength(); i++)
		   			{
		   				Node node = nodes.item(i);
		   				if (node.getNodeName().equalsIgnoreCase(RESPONSE_CODE))
		   				{
		   					result = node.getTextContent();
		   					break;
		   				}
		   			}		   			
		   		} 
		   		catch (Exception e) 
		   		{
		   			e.printStackTrace();
		   		}   
				
				if (result.equalsIgnoreCase("00"))
				{
					callback.onPaymentSucceeded();
				}
				else
				{
					callback.onPaymentError("SamsungPoint err=" + result);
				}
			}
		};
		
		SPNetworkTask paymentTask = new SPNetworkTask(
				mContext, url, true, 
				mContext.getString(R.string.title_progress), mContext.getString(R.string.payment_request),
				resultListener, false, true, request);
		paymentTask.execute();
	}
    
    private String initPayment(String title, String price, String username, String password)
    {		
		GregorianCalendar currentDate = new GregorianCalendar();	
		String encKey = getEncKey (username, password, currentDate);

		Uri.Builder builder = new Uri.Builder();
		// Price is used as both the unit price and the line total for quantity 1. For example,
		// title "Gem" and price "0.99" give "Gem,0.99,1,0.99".
		builder.appendQueryParameter(BASKET, title + "," + price + ",1," + price);
		builder.appendQueryParameter(PARTNERID, PARTNER_ID);
		builder.appendQueryParameter(STOREID, STORE_ID);
		// The invoice number is the current epoch milliseconds, so it changes with every submit.
		builder.appendQueryParameter(INVOICENO, "" + currentDate.getTimeInMillis());
		builder.appendQueryParameter(AMOUNT, "" + 1);
		
		// "hh" is the 12-hour clock hour, so 14:05 gives "02" in the last two digits.
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddhh");
		String mTimestamp = timestampFormat.format(currentDate.getTime());
		builder.appendQueryParameter(TIMESTAMP, mTimestamp);
		builder.appendQueryParameter(USERNAME, username);
		builder.appendQueryParameter(ENCKEY, encKey);
		builder.appendQueryParameter(VALIDID, "---");
		builder.appendQueryParameter(SUBMIT, "SUBMIT");
		
		// form-encoded body: the query string without its leading '?'
		String spec = builder.build().toString().replaceFirst("\\?", "");
		
		return spec;
	}
    
    /**
     * Encrypts "username|password|PARTNER_ID" under a key made of SHARED_KEY followed by the
     * yyMMdd date of currentDate, so the key changes daily and matches the request's timestamp
     * day. Each key char is cut to its low byte. AES needs a 16-, 24- or 32-byte key, so
     * SHARED_KEY's length plus 6 must be one of those; otherwise init throws, the catch runs, and
     * "" is returned.
     */
    private String getEncKey (String username, String password, GregorianCalendar currentDate)
    {
    	String unencodedString = username + "|" + password + "|" + PARTNER_ID;
    	byte[] input = unencodedString.getBytes();
		   		
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		String dateString = sdf.format(currentDate.getTime());		
		
		// key is the shared key followed by the current date
		char[] keyChars = (SHARED_KEY + dateString).toCharArray();
		byte[] keyBytes = new byte[keyChars.length];
		for(int i=0; i < keyChars.length; i++) 
		{
			keyBytes[i] = (byte)keyChars[i];
		}		
		
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		
		String encKey = "";
		
		try 
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			// getOutputSize gives the padded size; a 20-byte plaintext pads to 32 bytes with
			// 16-byte blocks. update plus doFinal return the actual length, which is then
			// Base64-encoded on a single line.
			byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
			int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
			ctLength += cipher.doFinal(cipherText, ctLength);
			
			encKey = Base64.encodeToString(cipherText, 0, ctLength, Base64.NO_WRAP);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return encKey;
    }
}

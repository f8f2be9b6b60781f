/*
 * Performs the friend operations against servlet addresses inherited from BestShotHttpClient. Each
 * method gets a client from getClient(false), sends a UTF-8 form POST or a GET through execute,
 * and reads the XML reply with getXmlValues. Exceptions are logged and never propagate. Write
 * operations return one of the codes below or a boolean. getFriendsList and getPendingList return
 * null on failure, while getFriendsRequestList returns an empty list instead.
 */
package com.welrevia.android.bestshot.http;

import android.content.Context;

import com.welrevia.android.bestshot.util.BLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 *		Friends
 */
public class FriendsClient extends BestShotHttpClient{
	private static final String TAG = 						"FRIENDS";

	/**
	 * These codes are returned by entryFriend and assentFriend. When the server's result is not
	 * OK, getErrorCode maps its error text "1" to "4" onto them.
	 */
	public static final int NO_ERROR = 				0;		// エラーなし
	public static final int ERROR_1 = 				1;		// 入力した友達IDが無効
	public static final int ERROR_2 = 				2;		// すでに友達になっている
	public static final int ERROR_3 = 				3;		// 友達リクエストがない
	public static final int ERROR_4 = 				4;		// すでにリクエストを送信済み
	public static final int ERROR_X = 				99;		// 他のエラー

	/**
	 * This is a non-static inner class, so each instance is tied to a FriendsClient. The comment
	 * is an empty string when the server sent none.
	 */
	public class FriendInfo{
		public String friendID;
		public String comment;
		public FriendInfo(String friendID, String comment){
			this.friendID = friendID;
			this.comment = comment;
		}
	}

	public FriendsClient(Context context){
		super(context);
	}

	/**
	 * 友達追加
	 * @param id	登録するID
	 * @param comment
	 * @return	0=登録完了（エラーなし）、1=入力した友達IDが無効、2=すでに友達になっている、3=友達リクエストがない、4=すでにリクエストを送信済み、99=他のエラー
	 */
	public int entryFriend(String id,String comment){
		// A 200 reply whose first result value is "OK" returns NO_ERROR. Any other result is
		// mapped through the error element. For example, a reply with result NG and error 2
		// returns ERROR_2. A null response, a non-200 status, a missing result or an exception all
		// end in ERROR_X.
		try{
			DefaultHttpClient httpclient = getClient(false);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("friend", id));
			params.add(new BasicNameValuePair("comment", comment));

			HttpPost post = new HttpPost(mEntryFriendServlet);
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = execute(httpclient,post);
			if(response == null )return ERROR_X;
			int status = response.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == status)
			{
				String xml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				String []value;

				value = getXmlValues(xml,"result");
				if(value == null || value.length == 0 || value[0] == null)
				{
					return ERROR_X;
				}
				if(value[0].equals("OK"))return NO_ERROR;

				value = getXmlValues(xml,"error");

				return getErrorCode(value);

			}
		}catch (Exception e) {
			BLog.e(TAG,e);
		}

		return ERROR_X;
	}
	/**
	 * assent true is sent as "OK" and false as "NG". The reply is then handled exactly as in
	 * entryFriend.
	 */
	public int assentFriend(String id,boolean assent){
		try {
			DefaultHttpClient httpclient = getClient(false);

			String assentmentValue;

			if(assent)assentmentValue = "OK";
			else assentmentValue = "NG";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("friend", id));
			params.add(new BasicNameValuePair("assent", assentmentValue));

			HttpPost post = new HttpPost(mAssentFriendServlet);
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

	    	HttpResponse response = execute(httpclient,post);
			if(response == null )return ERROR_X;
			int status = response.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == status)
			{
				String xml=EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				String []value;

				value = getXmlValues(xml,"result");
				if(value == null || value.length == 0 || value[0] == null)
				{
					return ERROR_X;
				}
				if(value[0].equals("OK"))return NO_ERROR;

				value = getXmlValues(xml,"error");

				return getErrorCode(value);
			}

		} catch (Exception e) {
			BLog.e(TAG,e);
		}

		return ERROR_X;
	}

	/**
	 * Ids and comments are paired by position. If the reply has three friend elements but only two
	 * comment elements, the third friend gets an empty comment. On a non-200 status or an
	 * exception, the list returns with whatever it already holds, usually empty.
	 */
	public List<FriendInfo> getFriendsRequestList(){

		List<FriendInfo> list = new ArrayList<FriendInfo>();

		try {
			DefaultHttpClient httpclient = getClient(false);

			HttpGet get = new HttpGet(mFriendRequestCheckServlet);

			HttpResponse response = execute(httpclient,get);

			int status = response.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == status)
			{
				String xml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				String []id_list = getXmlValues(xml,"friend");
	    		String []comment = getXmlValues(xml,"comment");

	    		if(id_list != null){
	    			for(int i=0;i<id_list.length;i++){
	    				String c = "";
	    				if(comment != null && i < comment.length) {
	    					if(comment[i] != null) c = comment[i];
	    				}
	    				list.add(new FriendInfo(id_list[i], c));
	    				BLog.d(TAG,"friend="+id_list[i]+" comment="+c);
	    			}
	    		}
			}
		} catch (Exception e) {
			BLog.e(TAG,e);
		}
		return list;
	}

	/**
	 * Returns null on a non-200 status or an exception, and an empty list when the reply has no
	 * friend element. Comments are always empty here.
	 */
	public List<FriendInfo> getFriendsList(){
		List<FriendInfo> list = new ArrayList<FriendInfo>();

		try{
			DefaultHttpClient httpclient = getClient(false);

			HttpGet get = new HttpGet(mGetFriendsListServlet);;
			HttpResponse response = execute(httpclient,get);

			int status = response.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == status)
			{
				String xml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

	    		String []id_list = getXmlValues(xml,"friend");
	    		if(id_list != null){
	    			for(int i=0;i<id_list.length;i++){
	    				list.add(new FriendInfo(id_list[i], ""));
	    			}
	    		}else return list;
	    	}else return null;
		} catch (Exception e) {
			BLog.e(TAG,e);
			return null;
		}

    	return list;
	}

	/**
	 * Same contract as getFriendsList: null on a non-200 status or an exception, and an empty list
	 * when there is no friend element. Each id is copied into a new String.
	 */
	public List<String> getPendingList(){
		List<String> list = new ArrayList<String>();

		try
	    {
			DefaultHttpClient httpclient = getClient(false);

			HttpGet httpGet = new HttpGet(mGetFriendsPendingListServlet);;
			HttpResponse response = execute(httpclient,httpGet);

			int status = response.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == status)
			{

				int num=0;
				String xml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

	    		String []id_list=getXmlValues(xml,"friend");
	    		if(id_list != null){
	    			while(num<id_list.length)
	    			{
	    				list.add(new String(id_list[num]));
	    				num++;
	    			}
	    		}else return list;

	    	}else return null;



		}catch (Exception e) {
			BLog.e(TAG,e);
			return null;
		}

		return list;
	}

	/**
	 * Returns true only for a 200 reply whose first result value is "OK". Every other outcome,
	 * including an exception, leaves ok false.
	 */
	public boolean deleteFriend(String id){
		boolean ok = false;
		
		try
	    {
			DefaultHttpClient httpClient = getClient(false);
			HttpPost httpPost = new HttpPost(mDeleteFriendServlet);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("friend", id));
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			// 実行
	    	HttpResponse httpResponse = execute(httpClient,httpPost);

			if(httpResponse == null )return ok;
	    	int status=httpResponse.getStatusLine().getStatusCode();
	    	if(HttpStatus.SC_OK == status)
	    	{
	    		String res = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
	    		String []value=getXmlValues(res,"result");
	    		if(value == null || value.length == 0 || value[0] == null){
	    			return ok;
	    		}
	    		if(value[0].equals("OK"))ok = true;
	    	}
	    }catch (Exception e)
	    {
	    	BLog.e(TAG,e);
	    }

	    return ok;
	}

	private int getErrorCode(String []value){
		if(value == null || value.length == 0 || value[0] == null) return ERROR_4;

		// Only the exact strings "1" to "4" map to a specific code. Any other text, such as "5" or
		// "x", gives ERROR_X.
		if(value[0].equals("1"))return ERROR_1;
		if(value[0].equals("2"))return ERROR_2;
		if(value[0].equals("3"))return ERROR_3;
		if(value[0].equals("4"))return ERROR_4;

		return ERROR_X;
	}
}

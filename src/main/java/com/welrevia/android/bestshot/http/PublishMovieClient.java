/*
 * Publishes recorded movies to friends across a list of servers, and lists, downloads and deletes
 * published movies. Every server operation runs inside a login and logout on the servlet chosen by
 * setServlet. Upload and download retry every two seconds while the client is not stopped and the
 * network is connected, counting each retry and broadcasting it. When License.get returns 1, each
 * public method returns at once with 0 or an empty string, without touching the network.
 */
package com.welrevia.android.bestshot.http;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 *		サーバ
 *		   　動画公開
 */
public class PublishMovieClient extends BestShotHttpClient{
	private static final String TAG 								= "Http";
	/**
	 * These negative results are returned by publisuMovie, getPublishMovieList and
	 * deletePublishMovie. 0 means success.
	 */
	private static final int PUBLISH_LOGIN_ERROR					= -1;
	private static final int PUBLISH_UPLOAD_ERROR					= -2;
	private static final int PUBLISH_REQUEST_ERROR					= -3;
	private static final int PUBLISH_EXCEPTION_CATCH				= -4;


	/**
	 * Each instance is built from one entry of the published-movie listing. server_address is
	 * passed to setServlet before the movie is downloaded or deleted.
	 */
	public class PublishMovieInfo{
		public String welrevia_id;
		public String file_name;
		public String comment;
		public String server_address;

		public PublishMovieInfo(String welrevia_id, String file_name, String comment, String server_address){
			this.welrevia_id = welrevia_id;
			this.file_name = file_name;
			this.comment = comment;
			this.server_address = server_address;
		}
	}

	public PublishMovieClient(Context context){
		super(context);
	}


	/**
	 * Only the base name of the path is sent, URL-encoded, as the filename query parameter. The
	 * result is true only for a 200 reply whose first result value is "OK".
	 */
	private boolean checkMovie(String filename){
		String name = new File(filename).getName();

		try{
			DefaultHttpClient httpclient = getClient(false);

			StringBuilder sb = new StringBuilder();

			sb = sb.append(mCheckMovieServlet).append("?").append("filename=").append(URLEncoder.encode(name, HTTP.UTF_8));
			HttpGet get = new HttpGet(sb.toString());

			HttpResponse response = execute(httpclient,get);

			if(response == null || HttpStatus.SC_OK != response.getStatusLine().getStatusCode()){
				BLog.d(TAG, "checkMovie false. "+name);
				return false;
			}

			String xml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

			String []value = getXmlValues(xml, "result");
			if(value[0] != null && value[0].equals("OK")){
				BLog.d(TAG, "CheckMovie true. "+name);
				return true;
			}
		}catch (Exception e) {
			BLog.e(TAG,e);
		}

		BLog.d(TAG, "CheckMovie false. "+name);
		return false;
	}

	/**
	 * The servers are tried in order through getFastServer. A login failure on any of them returns
	 * PUBLISH_LOGIN_ERROR at once. When one server already holds the file, the loop breaks with
	 * the servlet still set to that server, so the publish request goes there. Otherwise the file
	 * is uploaded before the publish request is sent.
	 */
	public int publisuMovie(String filename, String comment, List<String> id, List<String> err_id, BestShotHttpClient.CallBack callBack){
		if(License.get(mContext) == 1) return 0;
		
		boolean flag = false;

		BLog.d(TAG, "publisuMovie file="+filename+" id_size="+id.size());

		try {
			for(int i=0;i<mServerList.size();i++){
				setServlet(getFastServer(i));

				if(!login(false)) return PUBLISH_LOGIN_ERROR;
				if(checkMovie(filename)){
					flag = true;
					logout();
					break;
				}else logout();
			}

			if(!flag) {
				if(!login(true)) return PUBLISH_LOGIN_ERROR;
				if(!uploadPublishMovie(new File(filename),callBack)){
					logout();
					return PUBLISH_UPLOAD_ERROR;
				}
				logout();
			}


			if(!login(false))return PUBLISH_LOGIN_ERROR;
			List<String> list = publishMovie(filename,id,comment);
			logout();

			// A null list means the request failed. A non-empty list holds rejected ids, which are
			// copied to err_id. For example, recipients a and b with the server rejecting b put b
			// in err_id and return PUBLISH_REQUEST_ERROR.
			if(list == null || list.size() > 0){
				if(list != null) err_id.addAll(list);
				return PUBLISH_REQUEST_ERROR;
			}

		}catch (Exception e) {
			BLog.e(TAG,e);
			return PUBLISH_EXCEPTION_CATCH;
		}
		return 0;
	}

	/**
	 * The list is cleared and then filled by index from four parallel element arrays. A missing
	 * comment array gives empty comments, and a missing id, filename or server array leaves the
	 * list empty with result 0. An exception returns 0 if the client was stopped, and
	 * PUBLISH_EXCEPTION_CATCH otherwise.
	 */
	public int getPublishMovieList(List<PublishMovieInfo> list){
		if(License.get(mContext) == 1) return 0;

		BLog.d(TAG, "getPublishMovieList. check server="+mServerList.size());

		try {
			list.clear();
			DefaultHttpClient httpclient = getClient(false);

			HttpPost post = new HttpPost(mGetPublishMovieListServlet);

			HttpResponse response = execute(httpclient,post);

			if(response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
	    	{
				String xml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

	    		String []id_list = getXmlValues(xml,"welrevia_id");
	    		String []file_list = getXmlValues(xml,"filename");
	    		String []comment_list = getXmlValues(xml,"comment");
	    		String []server_list = getXmlValues(xml,"server");

	    		if(id_list == null || file_list == null || server_list == null) return 0;

	    		int num=0;

	    		while(num < id_list.length)
	    		{
	    			list.add(new PublishMovieInfo(id_list[num],file_list[num],comment_list == null ? "" : comment_list[num], server_list[num]));
	    			num++;
	    		}
    		}

		}catch (Exception e) {
			BLog.e(TAG,"getPublishMovieList: "+e.toString());
			return mStop ?	0: PUBLISH_EXCEPTION_CATCH;
		}

		return 0;

	}

	/**
	 * The request goes to the server recorded in info. The delete reply is not inspected, so 0
	 * means only that the request was sent without an exception.
	 */
	public int deletePublishMovie(PublishMovieInfo info){
		if(License.get(mContext) == 1) return 0;

		BLog.d(TAG, "deletePublishMovie");
	
		try {
			setServlet(info.server_address);
			if(!login(false)){
				BLog.d(TAG, "deletePublishMovie login error");
				return PUBLISH_LOGIN_ERROR;
			}
			
			DefaultHttpClient httpclient = getClient(false);

			HttpPost post = new HttpPost(mDeletePublishMovieServlet);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("welrevia_id",info.welrevia_id));
			params.add(new BasicNameValuePair("filename",info.file_name));
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));


			execute(httpclient,post);

	    	logout();
		} catch (Exception e) {
			BLog.e(TAG,e);
			return PUBLISH_EXCEPTION_CATCH;
		}
		return 0;
	}

	/**
	 * Returns null on failure, an empty list when there is no <error> element, and otherwise the
	 * rejected ids. Each recipient is sent as a separate welrevia_id parameter.
	 */
	private List<String> publishMovie(String filename, List<String> id, String comment){
		BLog.d(TAG, "publishMovie: filename="+filename);

		String name = new File(filename).getName();
		String result_id="";
		List<String> error_id = new ArrayList<String>();;
		try
	    {
			DefaultHttpClient httpclient = getClient(false);

			HttpPost post = new HttpPost(mPublishMovieServlet);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("filename",name));

			for(String i : id){
				// result_id is built only for the log lines below. It has no effect on the request
				// itself.
				result_id = result_id+i+" ";
				params.add(new BasicNameValuePair("welrevia_id",i));
			}
			params.add(new BasicNameValuePair("comment",comment));
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse response = execute(httpclient,post);

			if(response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()){
				String xml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				BLog.d(TAG, "publishMovie finish. id="+result_id);
				String []value=getXmlValues(xml,"error");

				// A 200 reply with no error element falls through and returns the empty list,
				// which publisuMovie treats as success.
				if(value != null){
					String erro_id = "";
					
					for(String s : value){
						error_id.add(s);
						erro_id = erro_id +s+" ";
					}
					
					BLog.d(TAG, "publishMovie error acount. id="+erro_id);
					return error_id;
				}
				return error_id;
			}
			BLog.d(TAG, "publishMovie failed. id="+result_id);

	    }
	    catch (Exception e)
	    {
	    	BLog.e(TAG,e);
	    }

		return null;
	}


	/**
	 * The file is saved as movies_path/welrevia_id/file_name under external storage. The method
	 * returns the file's absolute path on success, or an empty string when the path check fails,
	 * login fails, memory runs out or the loop stops.
	 */
	public String downloadPublishMovie(PublishMovieInfo pmi, BestShotHttpClient.CallBack callBack){
		if(License.get(mContext) == 1) return "";

		String result_file_name = "";


		File root = Environment.getExternalStorageDirectory();
		File moviesDirectory = new File(root.getAbsolutePath() + Resource.getString(mContext, "movies_path"));
		File outputDirectory = new File(root.getAbsolutePath() + Resource.getString(mContext, "movies_path")  + "/" + pmi.welrevia_id);
		final File resultFile = new File(outputDirectory, pmi.file_name);

		// welrevia_id and file_name come from the server. Both resolved paths must stay strictly
		// under the movies directory before any directory is created or written.
		if(!isInside(moviesDirectory, outputDirectory) || !isInside(outputDirectory, resultFile)){
			BLog.d(TAG, "downloadPublishMovie invalid path. id="+pmi.welrevia_id+" file="+pmi.file_name);
			return result_file_name;
		}

		if(!outputDirectory.exists())outputDirectory.mkdirs();

		// Each pass selects the movie's server, logs in and downloads. A failed download deletes
		// any partial file and tries again. A login failure returns at once without retrying.
		while(!mStop && Network.isConnected(mContext.getApplicationContext())){
			try {

				setServlet(pmi.server_address);

				if(!login(false)) return result_file_name;

		        StringBuilder sb = new StringBuilder();
		        sb = sb.append(mDownloadPublishMovieServlet).append("?").append("welrevia_id=").append(URLEncoder.encode(pmi.welrevia_id, HTTP.UTF_8)).append("&filename=").append(URLEncoder.encode(pmi.file_name, HTTP.UTF_8));


		        if( !download(sb.toString(), outputDirectory.getAbsolutePath(), pmi.file_name, callBack) ){
			        if(resultFile.exists())resultFile.delete();
		        }else{
		        	result_file_name = resultFile.getAbsolutePath();
		        }
		        logout();

		        if(!result_file_name.equals("")) return result_file_name;
			} catch (Exception e) {
				BLog.e(TAG,e);
				if(resultFile.exists())resultFile.delete();
			}
			catch(OutOfMemoryError e){
				BLog.e(TAG, "OutOfMemoryError");
				if(resultFile.exists())resultFile.delete();
				return result_file_name;
			}

			// No retry is counted or broadcast once the client has been stopped. The loop
			// condition then ends the method.
			if(!mStop){
				MovieCreatePreferences.addRetryCount(mContext);
				mContext.sendBroadcast(new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY"));
				sleep(2000);
			}
		}

		return result_file_name;
	}

	/**
	 * Canonical paths resolve ".." parts and symbolic links before the check. Adding the separator
	 * requires a strict child: with base /sd/movies, the target /sd/movies2/x fails,
	 * /sd/movies/../x resolves to /sd/x and fails, and the base itself fails. If a path cannot be
	 * resolved, the result is false.
	 */
	private static boolean isInside(File base, File target){
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The whole file is sent as a single multipart part named "file". MultipartCallBack receives
	 * the file length and forwards progress to the caller's callback, and its finish is called
	 * only after a 200 reply. An OutOfMemoryError is rethrown, and it also passes through
	 * publisuMovie, whose catch handles only Exception.
	 */
	private boolean uploadPublishMovie(File path, BestShotHttpClient.CallBack callBack){
		System.gc();
		while(!mStop && Network.isConnected(mContext.getApplicationContext())){
    		try {
    			long length = path.length();

    			final MultipartCallBack multiCallBack = new MultipartCallBack(length, callBack);

    			BLog.d(TAG, "UploadPublishMovie: "+path.getAbsolutePath());

    			DefaultHttpClient httpclient = getClient(true);

    			HttpPost post = new HttpPost(mUploadPublishMovieServlet);

    			FileBodyCustom fileBody = new FileBodyCustom(path);

    			fileBody.setCallBack(multiCallBack);

    			MultipartEntity entity = new MultipartEntity();
    			entity.addPart("file", fileBody);

    			post.setEntity(entity);

       			HttpResponse response = execute(httpclient,post);

    	    	if(response != null){
    	    		int status=response.getStatusLine().getStatusCode();
    	    		if(HttpStatus.SC_OK == status)
    	    		{
    	    			multiCallBack.finish();
    	    			return true;
    	    		}
    	    	}
    		}catch (Exception e) {
    			BLog.e(TAG,e);
    		}catch(OutOfMemoryError e) {
    			BLog.e(TAG, "OutOfMemoryError");
    			throw e;
    		}

    		if(!mStop){
    			MovieCreatePreferences.addRetryCount(mContext);
    			mContext.sendBroadcast(new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY"));
    			sleep(2000);
    		}
		}

		return false;
	}
}

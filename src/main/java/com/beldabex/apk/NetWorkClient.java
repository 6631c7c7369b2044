/*
 * Fetches an update descriptor from a server and downloads the file it names on background
 * threads, reporting progress and results through callbacks. DownLoadAPK2 posts the encoded cookie
 * through Makerequest and GetStringEntity and parses the reply with ReadXmlElement. It then either
 * downloads the referenced file itself or hands a matching .apk address to DirectDownLoadAPK2,
 * while download fetches a given URL with a bounded retry count. All three resume partial files by
 * sending a RANGE header for the bytes already written, and start over when the server answers
 * 200. They share the static S_COOKIE and the DownLoadApkUtil file helpers, and report completion
 * or failure through onPostExecuteWithApk after casting the callback to
 * NotifiDownLoadManager.UpdateDataPK.
 */
package com.beldabex.apk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.beldabex.bear.yymm.R;
import com.beldabex.bear3.runrunbear3;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NetWorkClient
{

	private final static int	connectionTimes			= 5;
	/**
	 * Session value that DownLoadAPK2 AES-encodes and sends as the POST body; it starts empty and
	 * is public and mutable, so it must be set before a request is made.
	 */
	public static String		S_COOKIE				= "";
	public static String		DICAPK_S_COOKIE			= "";
	public static final String	REQ_PROPERTY_S_COOKIE	= "S_COOKIE";
	public static final String	REQ_PROPERTY_MESSAGE	= "FT_MSG";
	
	public static final String			REQ_PROPERTY_MESSAGE_CONTACT	= "FT_MSG_CONTACT";
	/**
	 * Response headers that CheckNormalresponse requires, both of them, when a 200 reply has no
	 * accept-ranges header.
	 */
	public static final String	RES_PROPERTY_DATETIME	= "ft_svr_datetime";
	public static final String	RES_PROPERTY_SVR		= "ft_svr_ret";
	/**
	 * Tag names looked up in the parsed reply: respond must be present, url is tried before udburl
	 * for the download address, and error marks a server-side failure.
	 */
	public static final String	XML_RESPOND				= "respond";
	public static final String	XML_DATA_LIB_URL		= "url";
	public static final String	XML_USER_LIB_URL		= "udburl";
	public static final String	XML_REP_ERROR			= "error";
	public static final String	XML_UPDATESOFT_INFO		= "info";
	public static final String	XML_REP_RESTORE_FILETYPES	= "filetype";
	public static final	String	UPDATE_FLAGS_CHECKONLY	= "checkonly";
	public static final String	UPDATE_FLAGS_LATEST		= "latest";
	public static final	String	UPDATE_FLAGS_EXPIRED	= "expired";
	public static final String	UPDATE_FLAGS_NOTEXPIRED	= "NOTEXPIRED";
	
	/**
	 * Sentinel strings passed to onPostExecuteWithApk in place of a file name to signal failure:
	 * timeout for lost network, a bad status or exhausted retries, and filenotfound when the reply
	 * carries an error element.
	 */
	public static final String			ERROR_TIMEOUT	= "timeout";
	public static final String		ERROR_UPDATE_FILE_NOT_FOUND	= "filenotfound";
	public static final String	AES_KEY							= "YOUR_AES_KEY_16B";
	
	
	/**
	 * Parses an XML string into its root element, returning null for null input or when builder
	 * creation or parsing fails, so callers need only one null check.
	 */
	public static Element ReadXmlElement(String xmlfile) {
		Element doc = null;
		
		if (xmlfile != null) {
			StringReader Sr = new StringReader(xmlfile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed response
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
				return null;
			}
			Document document = null;
			try {
				document = builder.parse(new InputSource(Sr));
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			doc = document.getDocumentElement();
		}
		
		return doc;
	}
	
	/**
	 * Joins names with URL-encoded UTF-8 values into a query string, e.g. names {a,b} and values
	 * {"1","x y"} give a=1&b=x+y; the count comes from paramName, so paramValue must be at least
	 * as long.
	 */
	public static String MakeParam(String[] paramName, String[] paramValue) {
		int count = paramName.length;
		String Param = "";
		
		for (int i = 0; i < count; i++) {
			// The ampersand goes before every pair except the first, so the result has no leading
			// or trailing separator.
			if (Param != "") {
				Param += "&";
			}
			try {
				Param += paramName[i] + "=" + URLEncoder.encode(paramValue[i], "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return Param;
	}
	
	/**
     * 检查当前网络连接状态。
     * 
     * @param ctx
     * @return true - 有网，false - 无网。
     */
    public static boolean isNetworkAvailable(Context ctx) {
        // Scans every network the system reports, not just the active one, and answers true as
        // soon as any of them is connected; a missing service or list counts as offline.
        ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            NetworkInfo[] infos = conn.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Looks only at the active network; the download loops poll this before each attempt, and no
     * active network means false.
     */
    public static boolean checkNetWorkStatus(Context context){
    	ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network = manager.getActiveNetworkInfo();
    	if(network != null && network.isConnected()){
    		return true;
    	}else{
    		return false;
    	}
    	
    }
	
	/**
	 * Starts a worker thread that keeps asking the server at url for a download address and then
	 * fetches that file, and returns null at once; outcomes arrive only through cb, which must be
	 * a NotifiDownLoadManager.UpdateDataPK because results are reported through a cast to it.
	 */
	public static String DownLoadAPK2(String url, UpdateDataPKCallBack cb,Context ct) {
		final Context ct1=ct;
		final String url1=url;
		final UpdateDataPKCallBack cb1=cb;
		Thread downloadThread =new Thread() {
			@Override
			public void run() {
				String ReadString = null;
				// bytes counts what has been written to the file across attempts and drives the
				// RANGE header; sumCount is fixed by the first response that reaches the copy
				// loop.
				int bytesavailable=0,sumCount=0,bytes=0;
				// timeOut holds the time the network was first seen missing and is 0 while
				// connected.
				long timeOut=0;
				Element doc1;
				// Set once a download address is known, so that a network timeout can delete the
				// partial file.
				String filename=null;//存放的文件名
				while(true){
					try {
						if(!checkNetWorkStatus(ct1)){
							if(timeOut==0){
								timeOut=System.currentTimeMillis();
							}
							// Offline polling repeats every 10 seconds until the
							// notifi_download_timeout resource, in seconds, is exceeded; with a
							// value of 60, for example, it polls for about a minute before
							// clearing the partial file and reporting timeout.
							if(((System.currentTimeMillis()-timeOut)/1000)<=ct1.getResources().getInteger(R.integer.notifi_download_timeout)){
								sleep(10000);
								continue;
							}
							//delete cacheFile
							if(filename!=null){
								DownLoadApkUtil.clearTempFile(filename, ct1);
							}
							((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_TIMEOUT);
							break;
						}
						// The network is back, so the offline timer restarts from zero.
						timeOut=0;
						HttpPost post = new HttpPost(url1);
						try {
							// The POST body is the AES-encoded session cookie; if encoding throws,
							// the request is still sent without a body.
							ByteArrayEntity contents = new ByteArrayEntity(AES.Aes_encode(NetWorkClient.S_COOKIE).getBytes());
							post.setEntity(contents);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Makerequest returns null for failed or rejected replies and
						// GetStringEntity passes that null on, so any transport or status problem
						// lands in this 10-second retry.
						ReadString = GetStringEntity(Makerequest(post));
						if (ReadString == null) {
							sleep(10000);
							continue;
						}
						doc1 = ReadXmlElement(ReadString);
						if (doc1 == null) {
							sleep(10000);
							continue;
						}
						
						NodeList NList = doc1.getElementsByTagName(NetWorkClient.XML_RESPOND);
						// A reply without respond ends the thread; the caller is told only when an
						// error element is also present, otherwise the loop exits without a
						// callback.
						if (NList.getLength() == 0) {
							if (doc1.getElementsByTagName(NetWorkClient.XML_REP_ERROR).getLength() != 0) {
								//返回错误
								((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_UPDATE_FILE_NOT_FOUND);
							}
							break;
						}
						String s_NodeName = NList.item(0).getFirstChild().getNodeValue();
					
						// The url element is preferred and udburl is the fallback; if neither
						// exists, the whole request is repeated after 10 seconds.
						NList = doc1.getElementsByTagName(NetWorkClient.XML_DATA_LIB_URL);
						
						if (NList.getLength() == 0) {
							s_NodeName = NetWorkClient.XML_USER_LIB_URL;
							NList = doc1.getElementsByTagName(s_NodeName);
						}
						
						if (NList.getLength() == 0) {
							//找不到url字段
							sleep(10000);
							continue;
						}
						FileOutputStream fo=null;
						InputStream buf=null;
						try {
							String APKUrl=NList.item(0).getFirstChild().getNodeValue();
							// A plain .apk address that does not contain pluginpack or skinpack is
							// flagged with isDownAPk and handed to DirectDownLoadAPK2 on its own
							// thread, and this thread stops; other addresses are downloaded here.
							if(APKUrl.endsWith(".apk")&&!APKUrl.contains("pluginpack")&&!APKUrl.contains("skinpack")){
								
								((NotifiDownLoadManager.UpdateDataPK) cb1).isDownAPk=true;
								DirectDownLoadAPK2(APKUrl,cb1,ct1);
								break;
								
							}
							// The local name is the last path segment, so an address ending in
							// /pkg/data.zip stores data.zip.
							filename = APKUrl.substring(APKUrl.lastIndexOf('/') + 1);
							HttpGet lget =new HttpGet(APKUrl);
							// On a later pass after a partial write, only the remaining bytes are
							// requested.
							if (bytes > 0) {
								lget.addHeader("RANGE", "bytes=" + String.valueOf(bytes) + "-");
							}
							DefaultHttpClient  httpManager = new DefaultHttpClient();
							httpManager.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
							httpManager.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
							HttpResponse resp=httpManager.execute(lget);
							if (resp != null) {
								// Any status other than 200 or 206 is final: timeout is reported
								// and the thread stops.
								int status = resp.getStatusLine().getStatusCode();
								if (status == 200) {
									bytes = 0;//服务器未按RANGE续传：从头写入
								} else if (status != 206) {
									((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_TIMEOUT);
									break;
								}
								// Length of this response body, which for a 206 covers only the
								// remaining bytes; it also sizes the read buffer.
								bytesavailable = (int) resp.getEntity().getContentLength();
								if(sumCount==0){
									sumCount=bytesavailable;
								}
								buf= resp.getEntity().getContent();
								// The buffer is about a fiftieth of the body, plus one so it is
								// never zero; for 1,000,000 bytes it is 20,001 bytes.
								int buflen=bytesavailable/50+1;
								// Append mode is requested only when earlier bytes are kept,
								// matching the reset of bytes on a 200.
								fo = DownLoadApkUtil.getOutputStream(filename, ct1,bytes > 0);
								int cou=0;
								while (bytes<sumCount) {
									byte[] blockData = new byte[buflen];													
									int bytecount= buf.read(blockData);
									// Short reads write only the bytes actually read, so unused
									// buffer space never reaches the file.
									if(bytecount<buflen){
										//不足一个块
										byte[] temp=new byte[bytecount];
										System.arraycopy(blockData, 0, temp, 0, bytecount);
										fo.write(temp);
									}else{
										fo.write(blockData);
									}
									bytes+=bytecount;
									if(cb1 != null){
										// Cancellation returns without a final callback or flush;
										// the finally block still closes both streams.
										if(cb1.Iscanceled()){
											return;
										}
										cou++;
										// Progress is published every tenth block, which with
										// fiftieth-sized blocks is about five updates per full
										// download.
										if(cou%10==0){
											cb1.publicprogress(sumCount, bytes);
										}
									}
									// Each block waits 100 ms, so a full fifty-block download
									// spends at least about five seconds in pauses.
									sleep(100);
								}
								
								fo.flush();
								((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(filename);
								break;
							}
						} catch (Exception e) {
							// A failure mid-transfer keeps bytes, so the next pass resumes with
							// RANGE; the timestamp matters only if the network is gone on that
							// pass.
							timeOut=System.currentTimeMillis();
							e.printStackTrace();
							sleep(10000);
						}finally{
							try {
								if(fo!=null){
									fo.close();
									
								}
								if(buf!=null){
									buf.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}			
						}
					}  catch (Exception e) {
						// Anything thrown outside the inner handler, including an interrupted
						// sleep, is logged and the loop tries again without waiting.
						e.printStackTrace();
					}
				}
			}
		
		};
		downloadThread.start();
		return null;
	}
	
	/**
	 * Downloads url itself on a worker thread, resuming from any stored file of the same name, and
	 * returns url immediately; on success runrunbear3 is notified when its instance exists, and
	 * then the file name is reported.
	 */
	public static String download(String url, UpdateDataPKCallBack cb,Context ct) {  
		final Context ct1=ct;
		final String url1=url;
		final UpdateDataPKCallBack cb1=cb;
		Thread downloadThread =new Thread() {
			@Override
			public void run() {
				// Up to five attempts: each failure before the last waits 10 seconds, and the last
				// one reports timeout.
				int MAX_TRY_TIME = 5;
				int Total_SIZE = 512 * 1024;
				int bytes = 0;//已下载的字节数
				// The progress threshold is a twentieth of the expected total, giving roughly
				// twenty UI updates per transfer.
				int progressUiTick = 20;//up progress in ui,20 times
				
				int spliterpos = url1.lastIndexOf('/');
				String filename = url1.substring(spliterpos + 1);
				for (int n = 1; n <= MAX_TRY_TIME; n++ ) {  
				
					// Each attempt re-reads the stored size, so the RANGE offset matches what is
					// on disk after a partial write.
					if (DownLoadApkUtil.fileExists(filename, ct1)){
						FileInputStream fis;
						try {
							fis = DownLoadApkUtil.getInputStream(filename, ct1);
							bytes=fis.available();
							fis.close();
						} catch (IOException e) {
							Log.d("test","download read file fail");
							e.printStackTrace();
						}
					}
					
					try {
						Log.d("test", "download get begin");
			              HttpGet lget =new HttpGet(url1);
			              DefaultHttpClient  httpManager = new DefaultHttpClient();
			            
			              httpManager.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			              httpManager.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			              Log.d("test", "download connection begin");
			               if (bytes > 0) {  
			            	   lget .addHeader("RANGE", "bytes=" + String.valueOf(bytes) + "-");
				            }  
			              HttpResponse resp=httpManager.execute(lget);
						  Log.d("test", "download connection end");
			              int bytesavailable=0;
			              if(resp != null){
			            	  bytesavailable = (int) resp.getEntity().getContentLength();
			            	  Log.d("test", "download contentLength " + bytesavailable + ", old bytes " + bytes);
			              }
			              // A 206 keeps the offset, a 200 restarts the file, and any other status
			              // counts as a failed attempt through the IOException handler.
			              int status = resp.getStatusLine().getStatusCode();
			              if(status == 200){
			            	  bytes = 0;//服务器未按RANGE续传：从头写入
			              }else if(status != 206){
			            	  throw new IOException("download status " + status);
			              }
		                
	                    InputStream buf = resp.getEntity().getContent();
	                    
			            FileOutputStream fos = DownLoadApkUtil.getOutputStream(filename, ct1,bytes > 0);
			            byte[] b = new byte[Total_SIZE];//512 * 1024 定义下载的块儿大小
			            int nRead = 0;
			            int unRead=0;
			            int progress = bytes;//当前下载进度
			            // bytesavailable becomes the full size: resuming at 300,000 with 700,000
			            // remaining gives a total of 1,000,000, and the first progress call
			            // reports 300,000 of it.
			            bytesavailable+=progress;
						cb1.publicprogress(bytesavailable, progress);
			            // With a total of 1,000,000, for example, an update is sent after every
			            // 50,000 bytes.
			            int progressUiTimes = bytesavailable/progressUiTick;
			            
			            if(buf != null){
			            	// stream opened: reset the retry counter
			            	n = 1;
				            // The copy writes exactly nRead bytes per read until end of stream, so
				            // stopping does not depend on the header length; since n was reset,
				            // the five-attempt limit counts only failures in a row.
				            while((nRead = buf.read(b)) != -1){
				                fos.write(b, 0, nRead);
				                progress += nRead; 
				                unRead += nRead; 
				                
				                if(cb1!=null){
			                    	if(cb1.Iscanceled()){
			                    		// Cancellation closes the file and leaves it on disk, so a
			                    		// later call resumes from its size.
			                    		fos.close();
			                    		return;
			                    	}
					             
					                if(unRead>=progressUiTimes){
					                	cb1.publicprogress(bytesavailable, progress);
				            			Log.d("test", "download progress1:" + progress);
					            		unRead=0;
					                }
				                }
				                
				            }
							fos.flush();
							fos.close();
							buf.close();
							if(runrunbear3.S_INSTANCE!=null){
								runrunbear3.S_INSTANCE.ToLua_setUpdateFinish();
							}
							
							((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(filename);  
			                break;
			            }
		            	Log.d("test", "download read error");
			            // Reached only when the entity yields no stream; the last attempt reports
			            // timeout here, and earlier ones move on without waiting.
			            if(n == MAX_TRY_TIME){
			            	((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_TIMEOUT);  
			            }
				    } catch (IOException e) {  
				    	Log.d("test", "download IOException 1");
			            if(n == MAX_TRY_TIME){
			            	Log.d("test", "download IOException");
			            	((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_TIMEOUT);  
			            } else {
			            	try {
								Thread.sleep(10 * 1000);
							} catch (InterruptedException e1) {
							}
			            }
				    } catch (Exception e) {  
				    	Log.d("test", "download Exception 1");
			            if(n == MAX_TRY_TIME){
			            	Log.d("test", "download Exception");
			            	((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_TIMEOUT);  
			            } else {
			            	try {
								Thread.sleep(10 * 1000);
							} catch (InterruptedException e1) {
							}
			            }
				    } 
				}
			}
			};
		downloadThread.start();
		return url;  
		
	}
	/**
	 * Downloads url directly into a file named after its last path segment on a worker thread,
	 * resuming from any stored bytes, and returns the current contents of the StringBuffer that
	 * the thread fills with that name.
	 */
	public static String DirectDownLoadAPK2(String url, UpdateDataPKCallBack cb,Context ct) {
		final Context ct1=ct;
		final String url1=url;
		final UpdateDataPKCallBack cb1=cb;
		final StringBuffer apkName=new StringBuffer();
		Thread downloadThread =new Thread() {
			@Override
			public void run() {
				int sumCount=0,bytes=0;
				long timeOut=0;
				
				int spliterpos = url1.lastIndexOf('/');
				apkName.append(url1.substring(spliterpos + 1));
				// Stored bytes from an earlier run set the starting offset once; later passes use
				// the count kept in bytes.
				if (DownLoadApkUtil.fileExists(apkName.toString(), ct1)){
					FileInputStream fis;
					try {
						fis = DownLoadApkUtil.getInputStream(apkName.toString(), ct1);
						bytes=fis.available();
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				while(true){
					try {
						if(!checkNetWorkStatus(ct1)){
							if(timeOut==0){
								timeOut=System.currentTimeMillis();
							}
							Log.d("test", "download timeOut" + (System.currentTimeMillis()-timeOut));
							// The timeout here reports failure without deleting the partial file,
							// so a later call can resume from it.
							if(((System.currentTimeMillis()-timeOut)/1000)>ct1.getResources().getInteger(R.integer.notifi_download_timeout)){
								Log.d("test", "download timeOut");
								((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_TIMEOUT);
								break;
							}
							Log.d("test", "download not net");
							sleep(10000);
							continue;
						}
						timeOut=0;
					
						HttpGet lget =new HttpGet(url1);
						DefaultHttpClient  httpManager = new DefaultHttpClient();
						httpManager.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
						httpManager.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
						//添加断点续传
			            if (bytes > 0) {
			            	   lget .addHeader("RANGE", "bytes=" + String.valueOf(bytes) + "-");
				            }
						HttpResponse resp=httpManager.execute(lget);
						if (resp != null) {
							int bytesavailable = (int) resp.getEntity().getContentLength();
							Log.d("test", "download contentLength"+bytesavailable);
							int status = resp.getStatusLine().getStatusCode();
							if(status == 200){
								bytes = 0;//服务器未按RANGE续传：从头写入
							}else if(status != 206){
								((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(ERROR_TIMEOUT);
								break;
							}
							// sumCount is the whole file size, remaining length plus offset:
							// 400,000 more after 600,000 stored gives 1,000,000; the first reply
							// that gets here fixes it.
							if(sumCount==0){
								sumCount=bytesavailable+bytes;
							}
							FileOutputStream fo=null;
							InputStream buf=null;
							try {
								buf= resp.getEntity().getContent();
								int buflen=bytesavailable/50+1;
								fo = DownLoadApkUtil.getOutputStream(apkName.toString(), ct1,bytes > 0);
								int cou=0;
								while (bytes<sumCount) {
									byte[] blockData = new byte[buflen];													
									int bytecount= buf.read(blockData);
									if(bytecount<buflen){
										//不足一个块
										byte[] temp=new byte[bytecount];
										System.arraycopy(blockData, 0, temp, 0, bytecount);
										fo.write(temp);
									}else{
										fo.write(blockData);
									}
									bytes+=bytecount;
									if(cb1 != null){
										if(cb1.Iscanceled()){
											return;
										}
										cou++;
										if(cou%10==0){
											cb1.publicprogress(sumCount, bytes);
										}
									}
									sleep(100);
								}
								
								fo.flush();
								((NotifiDownLoadManager.UpdateDataPK) cb1).onPostExecuteWithApk(apkName.toString());
								break;
							} catch (Exception e) {
								// A broken transfer keeps bytes so the next pass resumes; an
								// exception from closing in finally goes to the outer handler,
								// which waits 10 seconds.
								timeOut=System.currentTimeMillis();
								e.printStackTrace();
							}finally{
								if(fo!=null){
									fo.close();
								}
								if(buf!=null){
									buf.close();
								}
							}
						}
					}  catch (Exception e) {
						Log.d("test", "download fail");
						e.printStackTrace();
						try {
							sleep(10000);
						} catch (InterruptedException e1) {
						}
					}
				}
			}
		
		};
		downloadThread.start();
		return apkName.toString();
	}
	
	/**
	 * Returns the language code of the default locale, e.g. en.
	 */
	public static String Get_SymLang() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Reads the whole stream as text in the platform charset and drops line breaks, so a
	 * multi-line XML reply becomes one line; any read error returns null.
	 */
	private static String StreamtoString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 5000);
		StringBuilder builder = new StringBuilder();
		String line = null;
		while (true) {
			try {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				builder.append(line);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return builder.toString();
	}
	
	/**
	 * Accepts only status 200 with either an accept-ranges header or both ft_svr_ret and
	 * ft_svr_datetime; anything else makes Makerequest drop the response.
	 */
	private static boolean CheckNormalresponse(HttpResponse response) {
		if (response.getStatusLine().getStatusCode() == 200) {
			Header hdr = response.getFirstHeader("accept-ranges");
			
			if (hdr == null) {
				hdr = response.getFirstHeader(RES_PROPERTY_SVR);
				
				if (hdr == null) {
					return false;
				}
				
				hdr = response.getFirstHeader(RES_PROPERTY_DATETIME);
				if (hdr == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Both callback shapes are identical: publicprogress receives total and done byte counts, and
	 * Iscanceled is polled after each block so the worker can stop.
	 */
	public static interface UpdateCallBack {
		void publicprogress(int sumSize,int currSize);
		boolean Iscanceled();
	}
	public static interface UpdateDataPKCallBack {
		void publicprogress(int sumSize,int currSize);
		boolean Iscanceled();
	}
	/**
     * Executes the given request.
     * 
     * @param areq request to send
     * @return the response if it passes CheckNormalresponse, otherwise null
     */
	
	public static HttpResponse Makerequest( HttpUriRequest areq) {

		// Each call builds its own client with a 5-second connect timeout and a 10-second read
		// timeout; protocol and I/O exceptions are logged and also yield null.
		DefaultHttpClient HttpManager =new DefaultHttpClient();
	    HttpConnectionParams.setConnectionTimeout(HttpManager.getParams(), 5000);
	    HttpConnectionParams.setSoTimeout(HttpManager.getParams(), 10000);
	    
	    try {
			HttpResponse response=HttpManager.execute(areq);
		
			if (CheckNormalresponse(response)){	 
				return response;
			}
		} catch (ClientProtocolException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
	    return null;
	}
	
	/**
	 * Turns a response body into a string, returning null when the response or entity is missing
	 * or reading fails, so it chains directly onto Makerequest.
	 */
	public static String GetStringEntity(HttpResponse response)
	{
		if (response != null)
		{
			HttpEntity entity=response.getEntity();
			if (entity != null)
			{
				try {
					return StreamtoString(entity.getContent());
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
}

/*
 * Posts network credentials (ssid, password, flags, coding, freq) as URL-encoded form bodies.
 * getParams builds the body. sendPostMessage hands it to Global.doHttpRequest, tries up to three
 * times 200 ms apart, and reduces the outcome to a status string. sendPost is a separate
 * URLConnection POST that reads the whole response, unzips gzip bodies, and retries itself
 * recursively on exceptions.
 */
package com.example.donglesettings.http;

import android.util.Log;

import com.evmenex.droidsender.delegate.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

public class MyHttpUtils {
    private static MyHttpUtils myHttpUtils= new MyHttpUtils();
    private MyHttpUtils(){}
    public static  MyHttpUtils getInstance(){
        return myHttpUtils;
    }

    /**
     * 拼接参数
     * @param ssid
     * @param password
     * @param flags
     * @param coding
     * @param freq
     * @return
     */
    public StringBuffer getParams(String ssid, String password, String flags, String coding, String freq) {
        // Pairs are always in this order and joined by &, with each value URL-encoded, so "my net"
        // becomes my+net. A null argument makes URLEncoder.encode throw NullPointerException,
        // which this method does not catch.
        StringBuffer buffer = new StringBuffer();
        //把请求参数赋值给buffer
        try {
            buffer.append("ssid").append("=").append(URLEncoder.encode(ssid, "UTF-8"));
            buffer.append("&");
            buffer.append("password").append("=").append(URLEncoder.encode(password, "UTF-8"));
            buffer.append("&");
            buffer.append("flags").append("=").append(URLEncoder.encode(flags, "UTF-8"));
            buffer.append("&");
            // The dongle expects this key spelled "codeing".
            buffer.append("codeing").append("=").append(URLEncoder.encode(coding, "UTF-8"));
            buffer.append("&");
            buffer.append("freq").append("=").append(URLEncoder.encode(freq, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("getParams buffer length = " + buffer.length());
        return buffer;
    }
    public String sendPostMessage(String path, String ssid, String password, String flags, String coding, String freq) {
        StringBuffer params= getParams(ssid,password,flags,coding,freq);
        System.out.println("doHttpRequesturl="+path);
        System.out.println("doHttpRequestparam length ="+params.length());

        System.out.println("第一次 尝试");
        // A negative return counts as failure; zero or positive counts as success.
        long res1= Global.doHttpRequest(null, "POST","",path,"",null,null,params.toString(),-1,0,"");
        long res =0;
        // Retries at most twice more. Each retry sleeps 200 ms first, so the calling thread blocks
        // up to 400 ms on top of the requests themselves.
        if(res1<0){

            System.out.println("第一次失败:res="+res1+"开始第二次请求");

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            res1 = Global.doHttpRequest(null, "POST", "", path, "", null, null, params.toString(), -1, 0, "");
            if(res1<0){
                System.out.println("第二次 失败:res="+res1+"开始第三次请求");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                res1 = Global.doHttpRequest(null, "POST", "", path, "", null, null, params.toString(), -1, 0, "");

            }
        }
        // Any non-negative result becomes 0, and a final failure keeps its negative code. For
        // example, -3, -3, -5 gives "-5", while -3 then 200 gives "0".
        res = res1>=0?0:res1;
        return res +"";
    }


    /**
     * 向指定 URL发送POST方法的请求
     *
     * @param url
     *            发送请求的 URL
     * @param param
     *            请求参数，请求参数应该是 name1=value1&name2=value2 的形式
     * @return 所代表远程资源的响应结果
     */

    public static String sendPost(String url, String param, String contentType,int reqCount) {
        System.out.println("sendPost" + url);
        System.out.println("getParams=" + param);

        PrintWriter out = null;
        BufferedReader in = null;
        StringBuffer response = new StringBuffer();
        try {
            // For an http(s) URL this is an HttpURLConnection, which sends POST once doOutput is
            // set and a body is written.
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept","*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            // Connecting may take up to 3 s and each read up to 12 s; a timeout throws and goes to
            // the retry path below.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(12000);
            // An empty contentType sends no Content-Type header; otherwise ";charset=UTF-8" is
            // appended, so "application/json" becomes "application/json;charset=UTF-8". A null
            // contentType throws here and is retried like a network error.
            if (!contentType.equals(""))
                conn.setRequestProperty("Content-Type", contentType + ";charset=UTF-8");

            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();

            // Reads the response headers; only the exact lowercase value gzip is unzipped.
            String encoding = conn.getContentEncoding();
            Log.i("HTTP", "压缩方式:" + encoding);
            InputStreamReader reader;
            if (encoding != null && encoding.equals("gzip"))
                reader = new InputStreamReader(new GZIPInputStream(conn.getInputStream()),"utf8");
            else
                reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(reader);

            String theLine;
            // readLine strips line breaks, so a multi-line body comes back joined with no
            // separators.
            while ((theLine = in.readLine()) != null) {
                response.append(theLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // With reqCount above 0, the call sleeps 200 ms and recurses with reqCount-1, so 2
            // means up to three attempts. Once the count is spent, whatever was read before the
            // failure is returned, possibly an empty string.
            if(reqCount>0){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return MyHttpUtils.sendPost(url, param ,contentType,reqCount-1);
            }
        } finally {
            // Runs after any recursive call returns, so each attempt closes its own streams.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return response.toString();
    }
}

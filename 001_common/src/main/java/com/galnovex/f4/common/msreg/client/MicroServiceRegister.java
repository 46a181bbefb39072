/*
 * A servlet that registers the running web application with a registration center at startup and
 * unregisters it at shutdown. init reads the service name and center URL from init parameters. It
 * takes the port from the container's HTTP/1.1 connector MBean and an IPv4 address from the local
 * network interfaces, then sends a register request through doAct. destroy sends the matching
 * unregister with the same values. service reports host, port and startAt as JSON, and these are
 * only set once init has succeeded.
 */
package com.galnovex.f4.common.msreg.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroServiceRegister extends HttpServlet {
	private static int timeout = 3000;
	private static Logger log = LoggerFactory.getLogger(MicroServiceRegister.class);
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	//微服务名称
	private static String msName = "microServiceName";
	//注册中心地址
	private static String regUrl = "registerCenterUrl";
	/**
	 * Set in init and reported by service as the start time.
	 */
	private Date startAt;
	private String host;
	private String port;
	//微服务名称
	private String serviceName;
	//注册中心地址
	private String centerUrl;
	
	@Override
	public final void init() throws ServletException {
		log.info("MicroServiceRegister init...");
		try{
			startAt = new Date();
			this.serviceName = getServletConfig().getInitParameter(msName);
			this.centerUrl = getServletConfig().getInitParameter(regUrl);
			// Both parameters must be present and non-blank. Otherwise no registration is
			// attempted and init fails.
			if(this.serviceName == null || this.serviceName.trim().length() == 0
					|| this.centerUrl == null || this.centerUrl.trim().length() == 0){
				throw new Exception("invalid init parameter : ["+msName+","+regUrl+"]");
			}
			
			MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer(); 
			// Matches connector MBeans whose protocol attribute is HTTP/1.1. Only the port key of
			// the first match is used. An empty set makes next() throw, which ends in the
			// ServletException below.
			Set<ObjectName> objectNames = beanServer.queryNames(new ObjectName("*:type=Connector,*"), 
					Query.match(Query.attr("protocol"), Query.value("HTTP/1.1"))); 
			String[] hosts = getHostIP();
			log.info("find local hosts : {}", hosts);
			// The last address found is used. With no eligible interface the array is empty, so
			// this index throws and also ends in a ServletException.
			this.host = hosts[hosts.length-1];
			this.port = objectNames.iterator().next().getKeyProperty("port");
			if(this.host == null || this.host.trim().length() == 0
					|| this.port == null || this.port.trim().length() == 0){
				throw new Exception("can't get server host and port!");
			}
			// The boolean result is ignored, so a non-200 reply or a failed request still lets
			// init finish.
			doAct("register", this.centerUrl, this.serviceName, this.host, this.port);
		}catch(Throwable t){
			log.error(t.getMessage(), t);
			// Every failure, checked or unchecked, is wrapped so the container sees the servlet
			// fail to initialize.
			throw new ServletException("micro service register error!", t);
		}
	}

	@Override
	public final void destroy() {
		log.info("MicroServiceRegister destroy...");
		try{
			// Uses the host, port and names captured in init. Errors are only logged, so shutdown
			// continues.
			doAct("unregister", this.centerUrl, this.serviceName, this.host, this.port);
		}catch(Throwable t){
			log.error(t.getMessage(), t);
		}
	}

	@Override
	public final void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// Every request method gets the same hand-built JSON. Values are inserted without
		// escaping, and the name is read from the config again rather than from serviceName.
		StringBuilder sbd = new StringBuilder();
		sbd.append("{\n");
		sbd.append("\t\""+msName+"\":\""+getServletConfig().getInitParameter(msName)+"\",\n");
		sbd.append("\t\"host\":\""+this.host+"\",\n");
		sbd.append("\t\"port\":\""+this.port+"\",\n");
		sbd.append("\t\"startAt\":\""+sdf.format(this.startAt)+"\"\n");
		sbd.append("}\n");
		
		res.getOutputStream().write(sbd.toString().getBytes("utf-8"));
	}
	
	private boolean doAct(String type, String url, String serviceName, String host, String port) throws Exception{
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		try{
			StringBuilder sbd = new StringBuilder(url);
			// A slash is added only when the center URL lacks one, so both forms end in /register
			// or /unregister.
			sbd.append(url.endsWith("/") ? type : "/"+type);
			// With type "register", name "orders" and port 8080, the URL becomes
			// base/register?microServiceName=orders&host=<ip>&port=8080.
			sbd.append("?"+msName+"="+serviceName);
			sbd.append("&host="+host);
			sbd.append("&port="+port);
			log.info("{} url : {}", type, sbd.toString());
			httpClient = HttpClients.createDefault();
	        HttpGet httpGet = new HttpGet(sbd.toString());
	        RequestConfig rc = RequestConfig.copy(RequestConfig.DEFAULT)
	        		.setSocketTimeout(timeout)
	        		.setConnectTimeout(timeout)
	        		.setConnectionRequestTimeout(timeout)
	        		.build();
	        httpGet.setConfig(rc);
	
	        response = httpClient.execute(httpGet);
	        int code = response.getStatusLine().getStatusCode();

			// The body is read in 4096-byte chunks only so that it can be logged.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream ins = response.getEntity().getContent();
			byte[] tmp = new byte[4096];
			int len = 0;
			while((len=ins.read(tmp))>=0){
				baos.write(tmp, 0, len);
			}
			String content = new String(baos.toByteArray(), "utf-8");
			log.info("return status : {}\n content : {}", code, content);
			// Only status 200 counts as success.
			return (code == 200);
		}catch(Throwable t){
			// Errors are logged and swallowed. After finally closes the response and client, the
			// method returns false.
			log.error(t.getMessage(), t);
		}finally{
			if(response != null){
				response.close();
			}
			if(httpClient != null){
				httpClient.close();
			}
		}
		return false;
	}
	
	private String[] getHostIP() throws Exception{
		ArrayList<String> ips = new ArrayList<>();
		Enumeration en = NetworkInterface.getNetworkInterfaces();
		while(en.hasMoreElements()){
			NetworkInterface ni = (NetworkInterface)en.nextElement();
			// Skips loopback, virtual and point-to-point interfaces, and below skips every IPv6
			// address. Only IPv4 addresses of the remaining interfaces are collected, in
			// enumeration order.
			if(ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()){
				continue;
			}
			Enumeration ee = ni.getInetAddresses();
			while(ee.hasMoreElements()){
				InetAddress ia = (InetAddress)ee.nextElement();
				if(ia instanceof Inet6Address){
					continue;
				}
				ips.add(ia.getHostAddress());
			}
		}
		return ips.toArray(new String[]{});
	}
}

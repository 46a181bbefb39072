/*
 * Manages the members of an NGINX Plus upstream group through its HTTP upstream configuration
 * interface, using plain GET requests whose query string selects the action. The list, add and
 * remove methods all go through doAct. doAct builds the query from the base url given to the
 * constructor, sends one request with fixed timeouts, and returns the status code and body text.
 * doParse turns a body that lists servers into MicroServiceInfo entries. add calls list first, so
 * a server already in the group is not added a second time.
 */
package com.galnovex.f4.common.msreg.center;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NginxPlusAgent {
	private static Logger log = LoggerFactory.getLogger(NginxPlusAgent.class);
	/**
	 * Group 1 is four dot-separated numbers and group 2 is the port. Group 3 is the number after
	 * "# id=", and group 4 is an optional "draining" marker. A line ending ":80; # id=3 draining"
	 * gives port 80, id 3 and drain true.
	 */
	private static String line_pattern = "(\\d+.\\d+.\\d+.\\d+):(\\d+); # id=(\\d+)\\s?(draining)?";
	/**
	 * The value is in milliseconds and is used as the socket, connect and connection-request
	 * timeout in doAct.
	 */
	private static int timeout = 3000;
	
	private String url;
	public NginxPlusAgent(String url) {
		this.url = url;
	}
	
	/**
	 * 获取微服务节点列表
	 * @param group
	 * @return
	 * @throws Exception
	 */
	public List<MicroServiceInfo> list(String group) throws Exception{
		// With no action, doAct sends only the upstream parameter, and the reply is the group's
		// current server list.
		Map<String, Object> tmp = doAct(null, group, null);
		String content = (String)tmp.get("content");
		return doParse(content);
	}
	
	/**
	 * 添加节点到指定分组，返回节点id
	 * @param group
	 * @param host
	 * @param port
	 * @throws Exception
	 */
	public String add(String group, String host, String port) throws Exception{
		//检查微服务节点是否已存在
		List<MicroServiceInfo> servers = list(group);
		// The match is on the exact "host:port" text, so the same address written another way is
		// not recognised as a duplicate.
		for(MicroServiceInfo info : servers){
			if(info.getServer().equals(host+":"+port)){
				return info.getId();
			}
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("server", host+":"+port);
		// The reply to an add is parsed like a list, and the id of its first parsed line is
		// returned. An empty or unmatched reply makes get(0) throw.
		params = doAct("add", group, params);
		servers = doParse((String)params.get("content"));
		return servers.get(0).getId();
	}
	
	/**
	 * 从指定分组移除节点
	 * @param group
	 * @param id
	 * @throws Exception
	 */
	public boolean remove(String group, String id) throws Exception{
		Map<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("id", id);
		tmp = doAct("remove", group, tmp);
		Integer code = (Integer)tmp.get("code");
		// Both 200 and 204 count as success. Any other code throws with the response body as the
		// message, so this method never returns false.
		if(code != null && (code == 200 || code == 204)){
			return true;
		}
		throw new Exception((String)tmp.get("content"));
	}
	
	/**
	 * 解析nginx plus维护节点返回结果
	 * @param content
	 * @return
	 * @throws Exception
	 */
	private List<MicroServiceInfo> doParse(String content) throws Exception{
		List<MicroServiceInfo> list = new ArrayList<>();
		// Null or blank content, such as the empty body stored for a 204, gives an empty list.
		if(content == null || content.trim().length() == 0){
			return list;
		}
		
		//解析以下格式：
		//server 192.168.1.240:80; # id=0
		String[] lines = content.split("\n");
		
		Pattern p = Pattern.compile(line_pattern);
		Matcher m = null;
		for(String line : lines){
			m= p.matcher(line);
			// find allows text before and after the match, such as a leading "server". Lines that
			// do not match are skipped.
			if(m.find()){
				MicroServiceInfo info = new MicroServiceInfo();
				info.setServer(m.group(1)+":"+m.group(2));
				info.setId(m.group(3));
				info.setDrain(m.group(4) != null);
				list.add(info);
			}
		}
		
		return list;
	}
	
	/**
	 * 调用nginx plus upstream接口，返回状态码和内容
	 * @param act
	 * @param group
	 * @param params
	 * @throws Exception
	 */
	private Map<String, Object> doAct(String act, String group, Map<String, Object> params) throws Exception{
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		try{
			StringBuilder sbd = new StringBuilder(url);
			// With act "add" and group "backend", the URL becomes
			// url?add=&upstream=backend&server=host:port. With act null, it is
			// url?upstream=backend.
			if(act != null){
				sbd.append("?"+act+"=");
			}
			// After an action the text ends with "=", so the group is joined with "&". Otherwise
			// the group starts the query with "?".
			sbd.append(sbd.toString().endsWith("=") ? "&" : "?");
			sbd.append("upstream="+group);
			
			if(params != null && params.size()>0){
				// Values are appended without URL encoding, in HashMap iteration order.
				for(String key : params.keySet()){
					sbd.append("&"+key+"="+params.get(key));
				}
			}
			log.debug("nginx action url : {}", sbd.toString());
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
			String content = "";
			// A 204 reply has no body, so reading is skipped and content stays empty.
			if(code != 204){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream ins = response.getEntity().getContent();
				byte[] tmp = new byte[4096];
				int len = 0;
				while((len=ins.read(tmp))>=0){
					baos.write(tmp, 0, len);
				}
				content = new String(baos.toByteArray(), "utf-8");
			}
			log.debug("nginx return status : {}\n{}", code, content);
			Map<String, Object> ret = new HashMap<String, Object>();
			ret.put("code", code);
			ret.put("content", content);
			return ret;
		}catch(Exception t){
			log.error(t.getMessage(), t);
			// The exception is logged and rethrown unchanged, and finally still closes the
			// response and then the client.
			throw t;
		}finally{
			if(response != null){
				response.close();
			}
			if(httpClient != null){
				httpClient.close();
			}
		}
	}

	/**
	 * Removes every server in the group, then adds two fixed members.
	 */
	public static void main(String[] args) throws Exception{
		NginxPlusAgent agent = new NginxPlusAgent("http://192.168.1.180/upstream_conf");
		List<MicroServiceInfo> li = agent.list("backend");
		for(MicroServiceInfo server : li){
			agent.remove("backend", server.getId());
		}
		agent.add("backend", "192.168.12.33", "9090");
		agent.add("backend", "192.168.12.34", "9090");
	}
}

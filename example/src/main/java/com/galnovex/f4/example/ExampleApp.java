package com.galnovex.f4.example;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the example web application (webapp/WEB-INF/web.xml on the class path) in an embedded
 * Tomcat on f4.http.host:f4.http.port. Settings come from f4-example.properties; a -D system
 * property of the same name wins.
 */
public final class ExampleApp {

	private ExampleApp() {
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		tomcat.getServer().await();
	}

	public static Tomcat start() throws Exception {
		Properties file = new Properties();
		try (InputStream in = ExampleApp.class.getResourceAsStream("/f4-example.properties")) {
			file.load(in);
		}
		for (String key : file.stringPropertyNames()) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, file.getProperty(key));
			}
		}

		Tomcat tomcat = new Tomcat();
		File base = new File(System.getProperty("java.io.tmpdir"), "f4-example");
		tomcat.setBaseDir(base.getPath());
		tomcat.setPort(Integer.getInteger("f4.http.port"));
		tomcat.getConnector().setProperty("address", System.getProperty("f4.http.host"));
		tomcat.setAddDefaultWebXmlToWebapp(false);

		// the application's files are the webapp/ folder of this jar (or of target/classes)
		File docBase = new File(base, "docBase");
		docBase.mkdirs();
		Context ctx = tomcat.addWebapp("", docBase.getAbsolutePath());
		File code = new File(ExampleApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		WebResourceRoot resources = new StandardRoot(ctx);
		resources.addPreResources(code.isDirectory()
				? new DirResourceSet(resources, "/", code.getPath(), "/webapp")
				: new JarResourceSet(resources, "/", code.getPath(), "/webapp"));
		ctx.setResources(resources);
		// no web fragments or initializers in the libraries: skip scanning them
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);

		tomcat.start();
		return tomcat;
	}
}

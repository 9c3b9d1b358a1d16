// Stand-in for the Synezo prototyping tool's launcher: starts Equinox with every bundle in target/bundles and runs an application,
// by default the host stand-in's window (com.synezo.evc.application). Jersey, org.json, JUnit and the REST server stand-in (with Jetty)
// are on its class path and exported to the bundles.
package com.synezo.stubs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {

	private static final Map<String, String> START = Map.of("org.apache.felix.scr", "@1:start", "org.eclipse.equinox.common", "@2:start",
			"org.eclipse.equinox.event", "@2:start", "org.eclipse.core.runtime", "@start");

	public static void main(String[] args) throws Exception {
		File target = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		StringBuilder bundles = new StringBuilder();
		for (File jar : new File(target, "bundles").listFiles()) {
			Attributes attributes;
			try (JarFile file = new JarFile(jar)) {
				attributes = file.getManifest() == null ? new Attributes() : file.getManifest().getMainAttributes();
			}
			String name = attributes.getValue("Bundle-SymbolicName");
			if (name == null) continue;
			bundles.append(bundles.length() == 0 ? "" : ",").append("reference:").append(jar.toURI());
			if (attributes.getValue("Fragment-Host") == null) bundles.append(START.getOrDefault(name.split(";")[0].trim(), ""));
		}
		String area = target.toURI() + (args.length > 0 ? "test-" : "");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("eclipse.application", args.length > 0 ? args[0] : "com.synezo.evc.application");
		properties.put("osgi.instance.area", area + "workspace");
		properties.put("osgi.configuration.area", area + "configuration");
		properties.put("osgi.install.area", target.toURI().toString());
		properties.put("osgi.user.area", area + "user");
		properties.put("osgi.clean", "true");
		properties.put("eclipse.consoleLog", "true");
		properties.put("osgi.noShutdown", "false");
		properties.put("org.osgi.framework.system.packages.extra", "javax.ws.rs.client;version=2.1.6,javax.ws.rs.core;version=2.1.6,"
				+ "org.glassfish.jersey.client.authentication;version=2.48,org.json,org.junit,org.junit.runner,org.junit.runner.notification,"
				+ "com.synezo.stubs,org.eclipse.jetty.server");
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(new String[0], null);
		System.exit(result instanceof Integer ? (Integer) result : 1);
	}
}

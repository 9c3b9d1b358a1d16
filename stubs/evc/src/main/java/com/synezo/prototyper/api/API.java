// Stand-in for the Synezo prototyping tool's API: hands out the one open prototype.
package com.synezo.prototyper.api;

import com.synezo.evc.Prototype;

public class API {

	private static final PrototypeLoader loader = new PrototypeLoader();

	public static PrototypeLoader getPrototypeLoader() {
		return loader;
	}

	public static class PrototypeLoader {

		private final Prototype prototype = new Prototype();

		public IPrototype loadPrototype() {
			return prototype;
		}
	}
}

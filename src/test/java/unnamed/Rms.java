/*
 * Lets RecordStore run in a plain JVM by installing a dynamic proxy as the emulator MIDletBridge
 * hands out; the proxy answers getRecordStoreManager with one in-memory manager and
 * checkPermission with 1.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: makes RecordStore work in a plain JVM, kept in memory, without starting the
 * emulator.
 */
public final class Rms {

	public static synchronized void init() {
		// Any emulator already set, including a proxy from an earlier call, is kept, so repeated
		// calls share one store.
		if (MIDletBridge.getMicroEmulator() != null) {
			return;
		}
		final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
		MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(Rms.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getRecordStoreManager".equals(method.getName())) {
							return manager;
						}
						return "checkPermission".equals(method.getName()) ? Integer.valueOf(1) : null;
					}
				});
		MIDletBridge.setMicroEmulator(emulator);
	}
}

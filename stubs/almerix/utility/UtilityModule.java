/*
 * Stand-in for the maker's utility library (almerix.utility), which is not available here.
 * Guice bindings shared by the services: the common scheduled executor @Named("CommonSES").
 */
package almerix.utility;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

public class UtilityModule extends AbstractModule {

	/** Threads of the common scheduled executor. */
	static final int COMMON_SES_THREADS = 4;

	/** One scheduled pool per injector, of daemon threads named CommonSES-n. */
	@Provides
	@Singleton
	@Named("CommonSES")
	ScheduledExecutorService provideCommonSes() {
		AtomicInteger count = new AtomicInteger();
		return Executors.newScheduledThreadPool(COMMON_SES_THREADS, r -> {
			Thread t = new Thread(r, "CommonSES-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}
}

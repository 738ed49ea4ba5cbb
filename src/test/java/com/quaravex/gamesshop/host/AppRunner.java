package com.quaravex.gamesshop.host;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs each test as Android runs an app: in a process of its own (a Robolectric sandbox of its
 * own, so the app's singletons start empty), with the backend stand-in running beside it in the
 * JVM, started afresh for each test.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                // one server for the JVM, outside the app's process
                .doNotAcquirePackage("backend")
                // a name of its own per test makes a new sandbox: a new process
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // what a new process on the device has: no URL stream handler factory yet (the app sets
        // one), the runtime's name (libraries such as Retrofit read it to answer on the main
        // thread) and its user agent
        Field factory = URL.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        BackendServer.start();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}

package rs.lib.network;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * The app's Retrofit call adapter factory. It adapts no type itself, so Retrofit's own adapter
 * hands a service's Call<T> through unchanged.
 */
public class CallAdapterFactory extends CallAdapter.Factory {
	public static CallAdapterFactory create() {
		return new CallAdapterFactory();
	}

	@Override
	public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
		// Null tells Retrofit this factory declines the type, so the next registered factory is
		// asked.
		return null;
	}
}

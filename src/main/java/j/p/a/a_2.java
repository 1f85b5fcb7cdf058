package j.p.a;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.TypeAdapter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A converter factory which uses GSON to convert request and response bodies
 * to and from JSON.
 */
public final class a_2 extends Converter.Factory {
    /**
     * Create an instance using a default {@link Gson} for conversion.
     */
    public static a_2 a() {
        return a(new Gson());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static a_2 a(Gson gson) {
        // A null gson is rejected here, at creation, rather than surfacing later as a failure
        // inside the first conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        return new a_2(gson);
    }

    public final Gson a;

    public a_2(Gson gson) {
        this.a = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                        Retrofit retrofit) {
        // The adapter is looked up on every call for the requested type; the returned converter
        // reads a response body into that type.
        TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
        return new c_2<>(a, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                       Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Same lookup as for responses, but the converter here writes a value out as a request
        // body.
        TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
        return new b_2<>(a, adapter);
    }
}

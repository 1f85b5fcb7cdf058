package j.p.a;

import d.d.d.t;

import h.b0;
import h.d0;

import j.e_2;
import j.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A converter factory which uses GSON to convert request and response bodies
 * to and from JSON.
 */
public final class a_2 extends e_2.a_2 {
    /**
     * Create an instance using a default {@link d.d.d.e_2} for conversion.
     */
    public static a_2 a() {
        return a(new d.d.d.e_2());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static a_2 a(d.d.d.e_2 gson) {
        // A null gson is rejected here, at creation, rather than surfacing later as a failure
        // inside the first conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        return new a_2(gson);
    }

    public final d.d.d.e_2 a;

    public a_2(d.d.d.e_2 gson) {
        this.a = gson;
    }

    @Override
    public e_2<d0, ?> a(Type type, Annotation[] annotations,
                                                        m retrofit) {
        // The adapter is looked up on every call for the requested type; the returned converter
        // reads a response body into that type.
        t<?> adapter = a.a(d.d.d.x.a_2.a(type));
        return new c_2<>(a, adapter);
    }

    @Override
    public e_2<?, b0> a(Type type,
                                                       Annotation[] parameterAnnotations, Annotation[] methodAnnotations, m retrofit) {
        // Same lookup as for responses, but the converter here writes a value out as a request
        // body.
        t<?> adapter = a.a(d.d.d.x.a_2.a(type));
        return new b_2<>(a, adapter);
    }
}

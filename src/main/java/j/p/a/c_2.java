package j.p.a;

import d.d.d.k;
import d.d.d.t;

import h.d0;

import j.e_2;

import java.io.IOException;

public final class c_2<T> implements e_2<d0, T> {
    public final d.d.d.e_2 a;
    public final t<T> b;

    public c_2(d.d.d.e_2 gson, t<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

    @Override
    public T a(d0 value) throws IOException {
        d.d.d.y.a_2 jsonReader = a.a(value.e());
        try {
            T result = b.a(jsonReader);
            // Content after the first JSON value is an error rather than being ignored, for
            // example a body of "{}{}".
            if (jsonReader.F() != d.d.d.y.b_2.END_DOCUMENT) {
                throw new k("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            // The body is closed whether reading succeeds or throws.
            value.close();
        }
    }
}

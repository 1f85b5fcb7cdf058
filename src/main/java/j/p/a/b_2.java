package j.p.a;

import d.d.d.t;

import h.b0;
import h.v;

import j.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class b_2<T> implements e_2<T, b0> {
    public static final v c = v.b("application/json; charset=UTF-8");
    public static final Charset d = Charset.forName("UTF-8");

    public final d.d.d.e_2 a;
    public final t<T> b;

    public b_2(d.d.d.e_2 gson, t<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

    @Override
    public b0 a(T value) throws IOException {
        i.c_2 buffer = new i.c_2();
        // The body is encoded as UTF-8 to match the charset declared in the media type c.
        Writer writer = new OutputStreamWriter(buffer.e(), d);
        d.d.d.y.c_2 jsonWriter = a.a(writer);
        b.a(jsonWriter, value);
        // This close must come before the buffer is read, so that characters still held by the
        // writers reach the buffer.
        jsonWriter.close();
        return b0.a(c, buffer.l());
    }
}

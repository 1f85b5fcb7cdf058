package j.p.a;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import okio.Buffer;
import com.google.gson.TypeAdapter;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class b_2<T> implements Converter<T, RequestBody> {
    public static final MediaType c = MediaType.parse("application/json; charset=UTF-8");
    public static final Charset d = Charset.forName("UTF-8");

    public final Gson a;
    public final TypeAdapter<T> b;

    public b_2(Gson gson, TypeAdapter<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        Buffer buffer = new Buffer();
        // The body is encoded as UTF-8 to match the charset declared in the media type c.
        Writer writer = new OutputStreamWriter(buffer.outputStream(), d);
        JsonWriter jsonWriter = a.newJsonWriter(writer);
        b.write(jsonWriter, value);
        // This close must come before the buffer is read, so that characters still held by the
        // writers reach the buffer.
        jsonWriter.close();
        return RequestBody.create(c, buffer.readByteString());
    }
}
